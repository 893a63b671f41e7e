// Stand-in for the AppLovin SDK's settings: holds what is set.
package com.applovin.sdk;

public final class AppLovinSdkSettings {
    private boolean verboseLogging;
    private String userIdentifier;

    AppLovinSdkSettings() {
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }
}
