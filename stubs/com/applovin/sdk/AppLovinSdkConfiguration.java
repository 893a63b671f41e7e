// Stand-in for the AppLovin SDK's configuration: no member of it is called.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
