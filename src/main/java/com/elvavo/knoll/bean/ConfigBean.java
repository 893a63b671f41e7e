/*
 * Models a configuration of two global flags and a list of per-URL rules, where each rule carries
 * a url and its own browser and log flags. The bean only stores these values and does no matching
 * of URLs against rules.
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ConfigBean implements Serializable {

    @SerializedName(value = "defaultBrowser")
    private boolean defaultBrowser;
    @SerializedName(value = "defaultLog")
    private boolean defaultLog;
    /**
     * Null when the key is absent. getRule returns this same list object, so edits made through it
     * change the bean.
     */
    @SerializedName(value = "rule")
    private List<RuleBean> rule;

    public final List<RuleBean> getRule() {
        return this.rule;
    }

    public final boolean isDefaultBrowser() {
        return this.defaultBrowser;
    }

    public final boolean isDefaultLog() {
        return this.defaultLog;
    }

    public final void setDefaultBrowser(boolean defaultBrowser) {
        this.defaultBrowser = defaultBrowser;
    }

    public final void setDefaultLog(boolean defaultLog) {
        this.defaultLog = defaultLog;
    }

    public final void setRule(List<RuleBean> rule) {
        this.rule = rule;
    }

    /**
     * The getters are named isIsBrowser and isIsLog because the fields themselves start with "is".
     * The JSON keys remain "isBrowser" and "isLog".
     */
    public static class RuleBean implements Serializable {
        @SerializedName(value = "url")
        private String url;
        @SerializedName(value = "isBrowser")
        private boolean isBrowser;
        @SerializedName(value = "isLog")
        private boolean isLog;

        public final String getUrl() {
            return this.url;
        }

        public final boolean isIsBrowser() {
            return this.isBrowser;
        }

        public final boolean isIsLog() {
            return this.isLog;
        }

        public final void setIsBrowser(boolean isBrowser) {
            this.isBrowser = isBrowser;
        }

        public final void setIsLog(boolean isLog) {
            this.isLog = isLog;
        }

        public final void setUrl(String url) {
            this.url = url;
        }
    }
}
