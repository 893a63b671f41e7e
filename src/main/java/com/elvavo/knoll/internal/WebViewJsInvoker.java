package com.elvavo.knoll.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Locale;

public abstract class WebViewJsInvoker {

    /**
     * Main-thread handler used to post JS calls made from other threads.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void invoke(BridgeEvent event, String... params) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invokeNow(event, params);
        } else {
            mainHandler.post(() -> invokeNow(event, params));
        }
    }

    /**
     * Checks on the main thread whether the page's JS exposes the bridge method
     * for the hardware back press event.
     */
    public static void isImplemented(ValueCallback callback) {
        BridgeEvent event = BridgeEvent.HARDWARE_BACK_PRESS;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            isImplemented(event, callback);
        } else {
            mainHandler.post(() -> WebViewJsInvoker.isImplemented(event, callback));
        }
    }

    /**
     * Checks whether the page's JS exposes the bridge method for {@code event}
     * and passes the result to {@code callback} as a Boolean. Nothing is
     * evaluated and the callback is not called when there is no context or
     * WebView, or when the event has no method for the runtime.
     */
    public static void isImplemented(BridgeEvent event, ValueCallback callback) {
        WebView webView = WebViewActivity.getWebView();
        if (WebViewActivity.getContext() == null || webView == null) {
            LogUtil.d("isMethodImplemented skipped: no context/webView, op=" + event.name());
            return;
        }
        // Runtime: 1 = VUE, 2 = COCOS, 3 = REACT_NATIVE
        int runtime;
        if (WebViewActivity.gameTitle != null) {
            String title = WebViewActivity.gameTitle.toUpperCase(Locale.ROOT);
            if(title.startsWith("RN_")) {
                runtime = 3;
            }else if(title.startsWith("USH")) {
                runtime = 1;
            }else{
                runtime = 2;
            }
        } else {
            runtime = 2;
        }
        String method = event.methodName(runtime);
        if (method.isEmpty()) {
            LogUtil.d(event.name() + " method is null or empty");
            return;
        }
        // Resolve the handler object for the detected runtime.
        String callback_obj = DecrementUtil.flag(runtime) != 0
                ? "cc[\"SDKManager\"]"
                : "window.__PX_NATIVE_AD_CALLBACKS__";
        String expr = "(function(){try{var r=" + callback_obj
                + ";return !!(r&&typeof r[\"" + method + "\"]===\"function\");}catch(e){return false;}})()";
        webView.evaluateJavascript(expr, value -> callback.onReceiveValue(Boolean.parseBoolean(value)));
    }

    /**
     * Calls the JS bridge method for {@code event} on the embedded WebView with
     * {@code params} as raw JS arguments.
     *
     * <p>The runtime is derived from {@link WebViewActivity#gameTitle}: a title
     * starting with "RN_" is React Native, "USH" is Vue, anything else Cocos.
     */
    public static void invokeNow(BridgeEvent event, String... params) {
        if (WebViewActivity.getContext() == null) {
            LogUtil.e("invoke skipped: WebViewActivity context is null, op=" + event.name());
            return;
        }
        WebView webView = WebViewActivity.getWebView();
        if (webView == null) {
            LogUtil.e("invoke skipped: WebView is null, op=" + event.name());
            return;
        }

        int runtime;
        if (WebViewActivity.gameTitle != null) {
            String title = WebViewActivity.gameTitle.toUpperCase(Locale.ROOT);
            if(title.startsWith("RN_")) {
                runtime = 3;
            }else if(title.startsWith("USH")) {
                runtime = 1;
            }else{
                runtime = 2;
            }
        } else {
            runtime = 2;
        }

        String method = event.methodName(runtime);
        if (method.isEmpty()) {
            LogUtil.d(event.name() + " method is null or empty, runtime: "
                    + (runtime == 1 ? "VUE"
                    : runtime == 2 ? "COCOS"
                    : runtime == 3 ? "REACT_NATIVE"
                    : "null"));
            return;
        }

        String callback_obj = DecrementUtil.flag(runtime) != 0
                ? "cc[\"SDKManager\"]"
                : "window.__PX_NATIVE_AD_CALLBACKS__";
        String expr = "(function(){try{var r=" + callback_obj
                + ";var f=r&&r[\"" + method + "\"];"
                + "if(typeof f===\"function\"){f(" + joinArgs(params) + ");}"
                + "}catch(e){}})()";
        webView.evaluateJavascript(expr, null);

        String logExpr = expr.length() > 400 ? expr.substring(0, 400) + "...(len=" + expr.length() + ")" : expr;
        LogUtil.d("send js : " + logExpr + " gameTitle: " + WebViewActivity.gameTitle);
    }

    private static String joinArgs(String[] params) {
        if (params == null || params.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(params[i]);
        }
        return sb.toString();
    }
}
