// Stand-in for the AppsFlyer SDK's request result listener.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorMessage);
}
