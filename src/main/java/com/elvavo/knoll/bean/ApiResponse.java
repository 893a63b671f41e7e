/*
 * Wraps a response body made of an integer "code" and an AttributionInfo under "data". A missing
 * code parses as 0 and a missing data as null.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiResponse implements Serializable {

    @SerializedName(value = "data")
    private AttributionInfo data;
    @SerializedName(value = "code")
    private int code;

    public final int getCode() {
        return this.code;
    }

    public final AttributionInfo getData() {
        return this.data;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setData(AttributionInfo data) {
        this.data = data;
    }
}
