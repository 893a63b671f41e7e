/*
 * Carries attribution details as parsed by Gson: tracker, cost, network, campaign, creative and
 * location strings, plus several keys whose names differ from the Java fields. It is nested inside
 * AdjustInfo and ApiResponse, so a change to any key here alters both of those payloads. Every
 * accessor returns or replaces the field as stored, with no checks or defaults.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AttributionInfo implements Serializable {
    @SerializedName(value = "trackerToken")
    private String trackerToken;
    @SerializedName(value = "trackerName")
    private String trackerName;
    @SerializedName(value = "costType")
    private String costType;
    @SerializedName(value = "costCurrency")
    private String costCurrency;
    /**
     * A primitive double, so an absent key gives 0.0 and a zero cost cannot be told apart from a
     * missing cost after parsing.
     */
    @SerializedName(value = "costAmount")
    private double costAmount;
    /**
     * The key "adid" is all lower case while the field is adId. The same key name is used by
     * LogReport, PackageDataReport and VerifyReport.
     */
    @SerializedName(value = "adid")
    private String adId;
    @SerializedName(value = "network")
    private String network;
    @SerializedName(value = "campaign")
    private String campaign;
    @SerializedName(value = "creative")
    private String creative;
    @SerializedName(value = "countrySubdivision")
    private String countrySubdivision;
    @SerializedName(value = "country")
    private String country;
    /**
     * The JSON key is "h5Url", not "entryUrl". ConfigResponse maps a different key, "h5_url", onto
     * a field of the same Java name, so the two are not interchangeable when writing test JSON.
     */
    @SerializedName(value = "h5Url")
    private String entryUrl;
    /**
     * Gson matches keys case-sensitively, so only a key spelled "Config" with a capital C fills
     * linkConfig, and "config" would leave it null.
     */
    @SerializedName(value = "Config")
    private String linkConfig;
    /**
     * Kept as the raw string from the payload, with no parsing into a fixed set of values.
     */
    @SerializedName(value = "retargeting_conversion_type")
    private String retargetingConversionType;
    /**
     * The field name gameMainName is bound to "game_domain_name", so search for the key, not the
     * field, when tracing this value in payloads.
     */
    @SerializedName(value = "game_domain_name")
    private String gameMainName;
    @SerializedName(value = "game_title")
    private String gameTitle;
    /**
     * A string, not a boolean, so whatever text the server sends is kept as it is.
     */
    @SerializedName(value = "install_app_store")
    private String installAppStore;

    public final String getAdId() {
        return this.adId;
    }

    public final String getCampaign() {
        return this.campaign;
    }

    public final double getCostAmount() {
        return this.costAmount;
    }

    public final String getCostCurrency() {
        return this.costCurrency;
    }

    public final String getCostType() {
        return this.costType;
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getCountrySubdivision() {
        return this.countrySubdivision;
    }

    public final String getCreative() {
        return this.creative;
    }

    public final String getEntryUrl() {
        return this.entryUrl;
    }

    public final String getGameMainName() {
        return this.gameMainName;
    }

    public final String getGameTitle() {
        return this.gameTitle;
    }

    public final String getInstallAppStore() {
        return this.installAppStore;
    }

    public final String getLinkConfig() {
        return this.linkConfig;
    }

    public final String getNetwork() {
        return this.network;
    }

    public final String getRetargetingConversionType() {
        return this.retargetingConversionType;
    }

    public final String getTrackerName() {
        return this.trackerName;
    }

    public final String getTrackerToken() {
        return this.trackerToken;
    }

    public final void setAdId(String adId) {
        this.adId = adId;
    }

    public final void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public final void setCostAmount(double costAmount) {
        this.costAmount = costAmount;
    }

    public final void setCostCurrency(String costCurrency) {
        this.costCurrency = costCurrency;
    }

    public final void setCostType(String costType) {
        this.costType = costType;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final void setCountrySubdivision(String countrySubdivision) {
        this.countrySubdivision = countrySubdivision;
    }

    public final void setCreative(String creative) {
        this.creative = creative;
    }

    public final void setEntryUrl(String entryUrl) {
        this.entryUrl = entryUrl;
    }

    public final void setGameMainName(String gameMainName) {
        this.gameMainName = gameMainName;
    }

    public final void setGameTitle(String gameTitle) {
        this.gameTitle = gameTitle;
    }

    public final void setInstallAppStore(String installAppStore) {
        this.installAppStore = installAppStore;
    }

    public final void setLinkConfig(String linkConfig) {
        this.linkConfig = linkConfig;
    }

    public final void setNetwork(String network) {
        this.network = network;
    }

    public final void setRetargetingConversionType(String retargetingConversionType) {
        this.retargetingConversionType = retargetingConversionType;
    }

    public final void setTrackerName(String trackerName) {
        this.trackerName = trackerName;
    }

    public final void setTrackerToken(String trackerToken) {
        this.trackerToken = trackerToken;
    }
}
