/*
 * Carries the identifiers of one app install as JSON: platform, version, the adid, app name, an
 * advertising id and the "appsflyer_id" value. Every field starts null and must be set one by one
 * before the bean is serialized. Gson writes null fields only if the Gson instance is set to
 * serialize nulls.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PackageDataReport implements Serializable {

    @SerializedName(value = "platform")
    private String platform;
    @SerializedName(value = "version")
    private String version;
    @SerializedName(value = "adid")
    private String adId;
    @SerializedName(value = "app_name")
    private String appName;
    /**
     * "advertising_id" and "adid" are separate keys held in separate fields, so setting one does
     * not fill the other.
     */
    @SerializedName(value = "advertising_id")
    private String advertisingId;
    @SerializedName(value = "appsflyer_id")
    private String appsflyerId;

    public final String getAdId() {
        return this.adId;
    }

    public final String getAdvertisingId() {
        return this.advertisingId;
    }

    public final String getAppName() {
        return this.appName;
    }

    public final String getAppsflyerId() {
        return this.appsflyerId;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setAdId(String adId) {
        this.adId = adId;
    }

    public final void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final void setAppsflyerId(String appsflyerId) {
        this.appsflyerId = appsflyerId;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public final void setVersion(String version) {
        this.version = version;
    }
}
