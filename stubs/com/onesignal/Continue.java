// Stand-in for the OneSignal SDK's Continue helper: called members only.
package com.onesignal;

import java.util.function.Consumer;

public final class Continue {

    private Continue() {
    }

    /**
     * Turns a Java callback into the continuation an SDK call finishes with.
     */
    public static <R> Consumer<ContinueResult<R>> with(Consumer<ContinueResult<R>> onFinished) {
        return onFinished;
    }
}
