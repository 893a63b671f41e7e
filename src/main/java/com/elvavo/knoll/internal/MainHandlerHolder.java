/*
 * Holds a Handler that posts work onto the main (UI) thread.
 */
package com.elvavo.knoll.internal;

import android.os.Handler;
import android.os.Looper;

public final class MainHandlerHolder {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
}
