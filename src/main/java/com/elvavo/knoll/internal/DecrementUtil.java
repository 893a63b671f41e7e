package com.elvavo.knoll.internal;

public abstract class DecrementUtil {

    public static int decrement(int val) {
        // 0 不允许，直接抛出 NullPointerException
        if (val == 0) {
            throw null;
        }
        return --val;
    }
}
