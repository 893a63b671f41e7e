/*
 * Holds the same identifier fields as PackageDataReport plus network, country, a start time and an
 * "appsflyer_info" string, all mapped to JSON by @SerializedName. The shared keys are spelled
 * identically in both classes. Renaming a key in one class without the other makes the two
 * payloads disagree.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VerifyReport implements Serializable {

    @SerializedName(value = "platform")
    private String platform;
    @SerializedName(value = "version")
    private String version;
    @SerializedName(value = "adid")
    private String adId;
    @SerializedName(value = "app_name")
    private String appName;
    @SerializedName(value = "advertising_id")
    private String advertisingId;
    /**
     * These use the same key names as the network and country fields of AttributionInfo.
     */
    @SerializedName(value = "network")
    private String network;
    @SerializedName(value = "country")
    private String country;
    /**
     * A long with no unit stated in this class. Left unset, it is sent as 0 rather than omitted,
     * since primitives are never null.
     */
    @SerializedName(value = "start_time")
    private long startTime;
    @SerializedName(value = "appsflyer_id")
    private String appsflyerId;
    /**
     * Kept as one string, so any structured info must be turned into text before it is set.
     */
    @SerializedName(value = "appsflyer_info")
    private String appsflyerInfo;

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

    public final String getAppsflyerInfo() {
        return this.appsflyerInfo;
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getNetwork() {
        return this.network;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final long getStartTime() {
        return this.startTime;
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

    public final void setAppsflyerInfo(String appsflyerInfo) {
        this.appsflyerInfo = appsflyerInfo;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final void setNetwork(String network) {
        this.network = network;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setVersion(String version) {
        this.version = version;
    }
}
