/*
 * The lifecycle of one panel: CLOSED, SUCCESS and FAILED are terminal.
 */
package com.elvavo.knoll.share;

public enum ShareState {
    SELECTING,
    DISPATCHING,
    CLOSED,
    SUCCESS,
    FAILED
}
