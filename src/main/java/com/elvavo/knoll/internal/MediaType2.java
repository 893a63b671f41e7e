package com.elvavo.knoll.internal;

/**
 * Reordering constants changes their ordinal() values.
 */
public enum MediaType2 {
    IMAGE,
    VIDEO,
    DOCUMENT,
    UNSUPPORTED
}
