package com.elvavo.knoll.internal;

public abstract class DecrementUtil {

    public static int decrement(int val) {
        // 0 不允许，直接抛出 NullPointerException
        if (val == 0) {
            throw null;
        }
        return --val;
    }

    /**
     * Non-zero when the runtime's callbacks sit on cc["SDKManager"] (2 = COCOS); zero when they
     * sit on window.__PX_NATIVE_AD_CALLBACKS__ (1 = VUE, 3 = RN).
     */
    public static int flag(int runtime) {
        return runtime == 2 ? 1 : 0;
    }
}
