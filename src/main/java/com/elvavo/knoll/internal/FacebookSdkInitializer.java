/*
 * Initializes the Facebook SDK at most once per instance, using the app id and client token from
 * Config and the global context, which must be an Application. Each failed precondition logs and
 * returns without setting the flag, so a later call can try again. Because the method is
 * synchronized, concurrent callers cannot both pass the flag check and initialize twice.
 */
package com.elvavo.knoll.internal;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.utils.LogUtil;

public final class FacebookSdkInitializer {

    public boolean initialized;

    public synchronized void initialize() {
        if (initialized) {
            LogUtil.d("Facebook SDK 已经初始化，跳过重复初始化");
            return;
        }
        Context ctx = GlobalApplication.getContext();
        if (!(ctx instanceof Application)) {
            LogUtil.e("Application Context 无效，无法初始化 Facebook SDK");
            return;
        }
        // Trimmed so that whitespace-only values count as empty and are rejected below.
        String appId = Config.getFacebookId().trim();
        String clientToken = Config.getFacebookClientToken().trim();
        if (appId.isEmpty()) {
            LogUtil.e("Facebook appId 为空，无法初始化 SDK");
            return;
        }
        if (clientToken.isEmpty()) {
            LogUtil.e("Facebook clientToken 为空，无法初始化 SDK");
            return;
        }

        try {
            Application app = (Application) ctx;
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.setClientToken(clientToken);
            FacebookSdk.sdkInitialize(app);
            initialized = true;
            LogUtil.d("Facebook SDK initialized successfully");
        } catch (Exception e) {
            // Cleared on failure so that the next call attempts initialization again.
            initialized = false;
            LogUtil.e("Facebook SDK init error", e);
        }
    }
}
