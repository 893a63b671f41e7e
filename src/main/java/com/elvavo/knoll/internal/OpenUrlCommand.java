/*
 * Handles an openUrl command: repairs a missing colon after the scheme, stores the URL as the last
 * route, then picks how UrlNavigator opens it from the saved config. With no config text or an
 * unparsable one, the flag true is passed. Otherwise the first rule with a fragment found in the
 * URL supplies its isBrowser flag, and when none matches the config's default flag is used.
 */
package com.elvavo.knoll.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.bean.ConfigBean;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.SpUtil;

import java.util.List;

public final class OpenUrlCommand implements CommandHandler {
    @Override
    public void handle(String[] args) {
        // The URL is read from args[1]; any arguments after it are ignored.
        if (args.length < 2) {
            LogUtil.d("openUrl缺少URL参数");
            return;
        }

        String url = args[1];

        url = url.replace("https//", "https://").replace("http//", "http://");

        LogUtil.d("---------Url: " + url);
        if(WebViewActivity.getContext() == null || TextUtils.isEmpty(url)) {
            return;
        }
        SpUtil.putString(WebViewActivity.getContext(), SpUtil.KEY_LAST_ROUTE_URL, url);

        String configStr = SpUtil.getString(GlobalApplication.getContext(), SpUtil.KEY_CONFIG_INFO);
        String configJson = AppUtil.decodeToString(configStr);
        LogUtil.d("----Config:".concat(configJson));
        if (TextUtils.isEmpty(configJson)) {
            UrlNavigator.open(url, true);
            return;
        }

        Gson gson = new Gson();
        ConfigBean configBean = gson.fromJson(configJson, new ConfigBeanTypeToken().getType());
        if (configBean == null) {
            UrlNavigator.open(url, true);
            return;
        }

        List<ConfigBean.RuleBean> ruleBeans = configBean.getRule();
        if (ruleBeans == null || ruleBeans.isEmpty()) {
            UrlNavigator.open(url, configBean.isDefaultBrowser());
            return;
        }

        // The first rule whose comma-separated URL fragments match decides how the URL is opened.
        for (int i = 0; i < ruleBeans.size(); i++) {
            ConfigBean.RuleBean ruleBean = ruleBeans.get(i);
            if (ruleBean != null) {
                boolean isBrowser = ruleBean.isIsBrowser();
                String urls = ruleBean.getUrl();
                if(TextUtils.isEmpty(urls)) {
                    continue;
                }
                String[] urlArray = urls.split(",");
                for (String ruleUrl : urlArray) {
                    LogUtil.d("url name:" + ruleUrl + " " + isBrowser);
                    if (!TextUtils.isEmpty(ruleUrl) && url.contains(ruleUrl)) {
                        LogUtil.d("----include Url:" + ruleUrl + " " + isBrowser);
                        UrlNavigator.open(url, isBrowser);
                        return;
                    }
                }
            }
        }
        // Reached when no rule fragment occurs in the URL, including when every rule is null or
        // has an empty url.
        UrlNavigator.open(url, configBean.isDefaultBrowser());
    }
}
