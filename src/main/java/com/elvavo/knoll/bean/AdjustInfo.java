/*
 * Holds one device-and-attribution record that Gson maps to and from JSON, with each field bound
 * to its wire key by @SerializedName and reached through plain getters and setters. Gson reads and
 * writes the fields directly, so the accessor names play no part in the JSON. Only the annotation
 * values decide the keys, and several of those are snake_case while the Java names are camelCase.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdjustInfo implements Serializable {

    @SerializedName(value = "deviceBrand")
    private String deviceBrand;
    @SerializedName(value = "systemVersion")
    private String systemVersion;
    @SerializedName(value = "systemModel")
    private String systemModel;
    /**
     * A primitive, so a payload without "needsCost" leaves it false, and a missing key looks the
     * same as an explicit false after parsing.
     */
    @SerializedName(value = "needsCost")
    private boolean needsCost;
    @SerializedName(value = "environment")
    private String environment;
    @SerializedName(value = "appToken")
    private String appToken;
    /**
     * The three raw_* keys use snake_case while the Java fields are camelCase. Renaming a field is
     * harmless, but changing the annotation value changes the key both sent and expected.
     */
    @SerializedName(value = "raw_adid")
    private String rawAdId;
    @SerializedName(value = "raw_afid")
    private String rawAfId;
    @SerializedName(value = "raw_afdata")
    private String rawAfData;
    /**
     * When the key is absent the value stays 0, which callers cannot tell apart from a real 0.
     */
    @SerializedName(value = "secretId")
    private long secretId;
    /**
     * The nested object is parsed with AttributionInfo's own key mapping. It stays null when the
     * key is missing or JSON null, so callers of getAttribution must handle null.
     */
    @SerializedName(value = "attribution")
    private AttributionInfo attribution;
    /**
     * This is also 0 when absent. The same "attribution_type" key appears in ConfigResponse, and
     * the two fields are set independently of each other.
     */
    @SerializedName(value = "attribution_type")
    private int attributionType;

    public final String getAppToken() {
        return this.appToken;
    }

    public final AttributionInfo getAttribution() {
        return this.attribution;
    }

    public final int getAttributionType() {
        return this.attributionType;
    }

    public final String getDeviceBrand() {
        return this.deviceBrand;
    }

    public final String getEnvironment() {
        return this.environment;
    }

    public final String getRawAdId() {
        return this.rawAdId;
    }

    public final String getRawAfData() {
        return this.rawAfData;
    }

    public final String getRawAfId() {
        return this.rawAfId;
    }

    public final long getSecretId() {
        return this.secretId;
    }

    public final String getSystemModel() {
        return this.systemModel;
    }

    public final String getSystemVersion() {
        return this.systemVersion;
    }

    public final boolean isNeedsCost() {
        return this.needsCost;
    }

    public final void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public final void setAttribution(AttributionInfo attribution) {
        this.attribution = attribution;
    }

    public final void setAttributionType(int attributionType) {
        this.attributionType = attributionType;
    }

    public final void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public final void setEnvironment(String environment) {
        this.environment = environment;
    }

    public final void setNeedsCost(boolean needsCost) {
        this.needsCost = needsCost;
    }

    public final void setRawAdId(String rawAdId) {
        this.rawAdId = rawAdId;
    }

    public final void setRawAfData(String rawAfData) {
        this.rawAfData = rawAfData;
    }

    public final void setRawAfId(String rawAfId) {
        this.rawAfId = rawAfId;
    }

    public final void setSecretId(long secretId) {
        this.secretId = secretId;
    }

    public final void setSystemModel(String systemModel) {
        this.systemModel = systemModel;
    }

    public final void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }
}
