// Stand-in for the OneSignal SDK's ContinueResult: no member of it is called.
package com.onesignal;

public final class ContinueResult<R> {
}
