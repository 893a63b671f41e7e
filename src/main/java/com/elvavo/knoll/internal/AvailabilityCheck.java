/*
 * Single-method hook answering whether something can be used right now.
 */
package com.elvavo.knoll.internal;

@FunctionalInterface
public interface AvailabilityCheck {
    boolean isAvailable();
}
