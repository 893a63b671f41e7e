/*
 * Maps an integer id to a string name.
 */
package com.elvavo.knoll.internal;

public interface IdNameResolver {

    String resolve(int id);
}
