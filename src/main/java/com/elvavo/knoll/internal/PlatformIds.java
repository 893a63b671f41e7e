package com.elvavo.knoll.internal;

/**
 * All fields start as empty strings rather than null.
 */
public final class PlatformIds {
    public String platform = "";
    public String appKey = "";
    public String adUnitId = "";
    public String channelId = "";
}
