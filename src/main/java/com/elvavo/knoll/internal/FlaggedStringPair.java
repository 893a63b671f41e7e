/*
 * Immutable holder of two strings and a flag. Note that the constructor takes the flag last.
 */
package com.elvavo.knoll.internal;

public class FlaggedStringPair {
    public final boolean flag;
    public final String first;
    public final String second;

    public FlaggedStringPair(String first, String second, boolean flag) {
        this.flag = flag;
        this.first = first;
        this.second = second;
    }
}
