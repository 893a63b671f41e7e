// Stand-in for the OneSignal SDK's debug manager: called members only.
package com.onesignal.debug;

public interface IDebugManager {
    void setLogLevel(LogLevel logLevel);
}
