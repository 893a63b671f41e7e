/*
 * Mutable holder for four string ids and network values, each starting as an empty string.
 */
package com.elvavo.knoll.internal;

public final class PlatformIds {
    public String adjustAdId = "";
    public String adjustNetwork = "";
    public String afAdId = "";
    public String afNetwork = "";
}
