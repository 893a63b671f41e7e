/*
 * Mutable holder of two strings, key and value, both null until set.
 */
package com.elvavo.knoll.internal;

public final class StringPair {
    public String key;
    public String value;
}
