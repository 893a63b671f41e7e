/*
 * Holds one process-wide FacebookSdkInitializer, created when the class loads.
 */
package com.elvavo.knoll.internal;

public abstract class SharedInstances {
    public static final FacebookSdkInitializer facebookSdkInitializer = new FacebookSdkInitializer();
}
