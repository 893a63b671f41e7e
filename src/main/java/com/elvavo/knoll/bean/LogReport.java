/*
 * Describes one log entry sent as JSON: app name, platform, version, an action, the adid and a
 * free-form param string. Gson uses the fields, so the getter getApp_name and the setter
 * setAppName both reach the "app_name" value despite their different spellings.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LogReport implements Serializable {

    @SerializedName(value = "app_name")
    private String appName;
    @SerializedName(value = "platform")
    private String platform;
    @SerializedName(value = "version")
    private String version;
    /**
     * Free text, and no set of allowed actions is checked here.
     */
    @SerializedName(value = "action")
    private String action;
    @SerializedName(value = "adid")
    private String adId;
    /**
     * A single string, so structured data must be encoded into text before it is stored here.
     */
    @SerializedName(value = "param")
    private String param;

    public final String getAction() {
        return this.action;
    }

    public final String getAdId() {
        return this.adId;
    }

    public final String getApp_name() {
        return this.appName;
    }

    public final String getParam() {
        return this.param;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public final void setAdId(String adId) {
        this.adId = adId;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final void setParam(String param) {
        this.param = param;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public final void setVersion(String version) {
        this.version = version;
    }
}
