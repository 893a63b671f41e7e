/*
 * Supplies the device's preferred language to the web page. currentLocale takes the first system
 * locale, falling back to the default locale and then to English, and currentLanguageTag turns it
 * into a BCP 47 tag. buildInjectionScript wraps that tag in a script, which injectLanguageScript
 * runs in a WebView. deliverLanguageChange instead sends a change event through WebViewJsInvoker
 * and stores the tag in languageTag only after that call succeeds.
 */
package com.elvavo.knoll.internal;

import android.os.LocaleList;
import android.text.TextUtils;
import android.webkit.WebView;

import com.elvavo.knoll.utils.LogUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 系统语言相关：
 * 1) 获取当前系统首选语言 → buildInjectionScript / currentLanguageTag。
 * 2) 向 WebView 注入 cc.SDKManager.systemLanguageTag → injectLanguageScript。
 * 3) 向 WEB 层通知语言变更 → deliverLanguageChange。
 */
public final class SystemLanguage {

    /**
     * 上一次已通知的语言 tag。
     */
    public String languageTag;
    public boolean registered;

    /**
     * 当前系统首选语言 tag（BCP 47），为空时返回 "en"。
     */
    public static String currentLanguageTag() {
        Locale locale = currentLocale();
        String tag = locale.toLanguageTag();
        if (TextUtils.isEmpty(tag)) {
            tag = "en";
        }
        return tag;
    }

    /**
     * 取系统首选语言，取不到时返回英语。
     */
    public static Locale currentLocale() {
        // Any exception while reading locales is logged, and the method then returns English.
        try {
            LocaleList list = LocaleList.getDefault();
            if (list != null && !list.isEmpty()) {
                Locale first = list.get(0);
                if (first != null) {
                    return first;
                }
            }
            Locale def = Locale.getDefault();
            if (def != null) {
                return def;
            }
        } catch (Throwable e) {
            LogUtil.e("currentPreferredLocale error: " + e);
        }
        return Locale.ENGLISH;
    }

    /**
     * 生成注入脚本，设置 cc.SDKManager.systemLanguageTag。
     */
    public static String buildInjectionScript() {
        String tag = currentLanguageTag();
        String esc = TextUtils.isEmpty(tag) ? ""
                : tag.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // The script creates window.cc.SDKManager and window.__PX_NATIVE_AD_CALLBACKS__ if they
        // are missing, then sets systemLanguageTag on both. For example, it runs t='en-US'.
        return "(function(){var t='" + esc + "';"
                + "var c=window.cc=window.cc||{};"
                + "var m=c.SDKManager=c.SDKManager||{};m.systemLanguageTag=t;"
                + "var p=window.__PX_NATIVE_AD_CALLBACKS__=window.__PX_NATIVE_AD_CALLBACKS__||{};"
                + "p.systemLanguageTag=t;})();";
    }

    /**
     * 把当前系统语言注入 JS；tag 仅用于失败日志。
     */
    public static void injectLanguageScript(WebView webView, String tag) {
        if (webView == null) {
            return;
        }
        try {
            // The result callback is null because nothing reads the value the script returns.
            webView.evaluateJavascript(buildInjectionScript(), null);
        } catch (Throwable e) {
            LogUtil.e("[SystemLanguage] " + tag + " failed: " + e);
        }
    }

    public final void deliverLanguageChange(String newLanguageTag) {
        try {
            JSONObject data = new JSONObject();
            // The payload is JSON text that is then quoted again, so the page receives one string
            // such as "{\"languageTag\":\"fr\"}".
            data.put("languageTag", newLanguageTag);
            // If invoke throws, languageTag keeps its previous value.
            WebViewJsInvoker.invoke(BridgeEvent.SYSTEM_LANGUAGE_CHANGE, JSONObject.quote(data.toString()));
            // 记录已通知的语言。
            languageTag = newLanguageTag;
        } catch (Throwable e) {
            LogUtil.e("[SystemLanguage] deliver onWebSystemLanguageChange failed: " + e);
        }
    }
}
