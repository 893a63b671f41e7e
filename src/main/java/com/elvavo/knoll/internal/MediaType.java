/*
 * Media categories, with UNSUPPORTED for anything outside image, video and document.
 */
package com.elvavo.knoll.internal;

public enum MediaType {
    IMAGE,
    VIDEO,
    DOCUMENT,
    UNSUPPORTED
}
