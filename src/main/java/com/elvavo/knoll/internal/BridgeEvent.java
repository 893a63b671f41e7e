package com.elvavo.knoll.internal;

/**
 * Native → page events sent through {@link WebViewJsInvoker}. Each one names the page's callback
 * function, looked up on cc["SDKManager"] (Cocos) or window.__PX_NATIVE_AD_CALLBACKS__.
 */
public enum BridgeEvent {
    AD_LOAD_SUCCESS("onWebAdLoad"),
    AD_LOAD_FAIL("onWebAdLoadFail"),
    AD_SHOW_FAIL("onWebAdShowFail"),
    AD_HIDDEN("onWebAdHidden"),
    USER_REWARDED("onWebUserRewarded"),
    AD_IS_READY("onWebAdIsReady"),
    AD_MAX_INFO("onWebAdMaxInfo"),
    PAY_FLOW_FINISHED("onWebPayFlowFinished"),
    HARDWARE_BACK_PRESS("onWebHardwareBackPress"),
    GPS_VALUE("onWebGpsValue"),
    VPN_STATE("onWebVpnState"),
    PERMISSION("onWebPermission"),
    PICK_IMAGE("onWebPickImage"),
    SAVE_VIDEO("onWebSaveVideo"),
    SHARE_SUCCESS("onWebShareSuccess"),
    SHARE_FAILED("onWebShareFailed"),
    SHARE_CLOSED("onWebShareClosed"),
    SYSTEM_LANGUAGE_CHANGE("onWebSystemLanguageChange");

    private final String method;

    BridgeEvent(String method) {
        this.method = method;
    }

    /**
     * The page's function name for runtime 1 VUE, 2 COCOS or 3 RN; "" (not sent) for any other.
     */
    public String methodName(int runtime) {
        return runtime >= 1 && runtime <= 3 ? method : "";
    }
}
