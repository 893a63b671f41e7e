// Stand-in for the Google Mobile Ads SDK's initialization status: no member of it is called.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
