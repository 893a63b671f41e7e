package com.elvavo.knoll.appsFlyer;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvavo.knoll.utils.LogUtil;

/**
 * Firebase 消息服务：处理 FCM 相关事件。
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * 收到远程消息回调。当前不处理业务消息。
     *
     * @param message 远端消息
     */
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }

    /**
     * FCM Token 刷新回调。用于更新 AppsFlyer 卸载追踪 Token。
     *
     * @param token 最新 FCM Token
     */
    @Override
    public final void onNewToken(String token) {
        // Every refreshed token is forwarded. updateUninstallToken skips empty tokens and skips
        // the update when no application context exists.
        super.onNewToken(token);
        LogUtil.d("FCM onNewToken received token: " + token);
        AppsFlyerManager.updateUninstallToken(token);
    }
}
