/*
 * Holds a configuration response: a status code and message, an entry URL, init and attribution
 * values as integers, and a route config string.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;
import com.elvavo.knoll.utils.AppUtil;

import java.io.Serializable;

public class ConfigResponse implements Serializable {

    @SerializedName(value = "code")
    private int code;
    @SerializedName(value = "msg")
    private String msg;
    /**
     * Bound to "h5_url" here, unlike AttributionInfo, which uses "h5Url" for its entryUrl.
     */
    @SerializedName(value = "h5_url")
    private String entryUrl;
    @SerializedName(value = "init_status")
    private int initStatus;
    @SerializedName(value = "attribution_type")
    private int attributionType;
    private String routeConfig;

    /**
     * Builds the key on every call by passing a fixed byte array to AppUtil.transOnce. The result
     * is not cached.
     */
    public static String routeConfigJsonKey() {
        return AppUtil.transOnce(new byte[]{111, 96, 120,94, 98, 110, 109, 101, 104, 102});
    }

    public final int getAttributionType() {
        return this.attributionType;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getEntryUrl() {
        return this.entryUrl;
    }

    public final int getInit_status() {
        return this.initStatus;
    }

    public final String getMsg() {
        return this.msg;
    }

    public final String getRouteConfig() {
        return this.routeConfig;
    }

    public final void setAttributionType(int attributionType) {
        this.attributionType = attributionType;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setEntryUrl(String entryUrl) {
        this.entryUrl = entryUrl;
    }

    public final void setInit_status(int initStatus) {
        this.initStatus = initStatus;
    }

    public final void setMsg(String msg) {
        this.msg = msg;
    }

    public final void setRouteConfig(String routeConfig) {
        this.routeConfig = routeConfig;
    }
}
