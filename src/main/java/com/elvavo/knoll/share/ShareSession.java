/*
 * Holds one panel's state and its optional callback. compareAndSet on state lets only the first
 * cancel, dismiss or click go on.
 */
package com.elvavo.knoll.share;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

public final class ShareSession {
    public final AtomicReference<ShareState> state = new AtomicReference<>(ShareState.SELECTING);
    @Nullable public final ShareManager.ShareCallback callback;

    public ShareSession(@Nullable ShareManager.ShareCallback callback) {
        this.callback = callback;
    }
}
