/*
 * Reports an analytics event from the web page. args[1] is the event token, and the later
 * arguments form key/value pairs. These go to Adjust or AppsFlyer depending on Config's
 * attribution type, and any other type drops the event with only a log line.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.Config;
import com.elvavo.knoll.adjust.AdjustManager;
import com.elvavo.knoll.appsFlyer.AppsFlyerManager;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;

public final class TrackEventCommand implements CommandHandler {

    @Override
    public void handle(String[] args) {
        // Pads the arguments so every key has a value. ["t","tok"] becomes
        // ["t","tok","key","value"], and ["t","tok","k"] gains "value" as the value of k.
        if (args.length == 2) {
            args = Arrays.copyOf(args, 4);
            args[2] = "key";
            args[3] = "value";
        } else if (args.length % 2 != 0) {
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = "value";
        }

        String eventToken = args[1];
        LogUtil.d("事件token: " + eventToken);

        HashMap<String, Object> eventValues = new HashMap<>();

        // Pairs start at index 2, and a repeated key keeps its last value.
        for (int i = 2; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                LogUtil.e("键值对不完整，跳过最后一个键: " + args[i]);
                break;
            }

            String key = args[i];
            String value = args[i + 1];

            eventValues.put(key, value);
            LogUtil.d("添加参数: " + key + " = " + value);
        }


        // 根据归因类型发送不同的事件
        int attributionType = Config.getAttributionType();
        LogUtil.d("根据归因类型上报事件，模式: " + attributionType);

        // The int from Config is matched against SdkInitMode ordinals, so reordering that enum
        // changes which service receives the event.
        if (attributionType == Config.SdkInitMode.ADJUST_ONLY.ordinal()) {
            // 使用 Adjust 上报事件
            LogUtil.d("上报Adjust事件: " + eventToken);
            AdjustManager.trackEvent(eventToken, eventValues);
        } else if (attributionType == Config.SdkInitMode.APPSFLYER_ONLY.ordinal()) {
            // 使用 AppsFlyer 上报事件
            LogUtil.d("上报AppsFlyer事件: " + eventToken);
            AppsFlyerManager.trackEvent(eventToken, eventValues);
        } else {
            LogUtil.d("未知类型: " + attributionType + " 埋点事件上报失败");
        }
    }


}
