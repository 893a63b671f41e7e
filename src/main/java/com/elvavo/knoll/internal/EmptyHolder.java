/*
 * Abstract class with no members; it holds nothing and cannot be instantiated.
 */
package com.elvavo.knoll.internal;

public abstract class EmptyHolder { }
