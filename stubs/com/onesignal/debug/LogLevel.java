// Stand-in for the OneSignal SDK's log levels: called members only.
package com.onesignal.debug;

public enum LogLevel {
    VERBOSE
}
