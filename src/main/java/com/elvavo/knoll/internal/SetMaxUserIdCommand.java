/*
 * Passes the user id in args[1] to the AppLovin SDK settings, skipping a value equal to the last
 * one sent.
 */
package com.elvavo.knoll.internal;

import com.applovin.sdk.AppLovinSdk;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.utils.LogUtil;

public final class SetMaxUserIdCommand implements CommandHandler {

    /**
     * Static, so the last id is shared across all instances. It is null before the first call, so
     * the first id is always applied.
     */
    public static String maxUserId;

    @Override
    public void handle(String[] args) {
        if (args.length < 2) {
            LogUtil.e("setMaxUserId missing param");
            return;
        }

        String newUserId = args[1];

        // 如果用户ID没有变化，直接返回（避免重复设置）
        if (newUserId.equals(maxUserId)) {
            return;
        }

        // 更新缓存
        maxUserId = newUserId;
        LogUtil.d("设置MaxUserId: " + newUserId);
        AppLovinSdk.getInstance(GlobalApplication.getContext())
                .getSettings()
                .setUserIdentifier(newUserId);
    }

}
