/*
 * Handles the bridge command that schedules local notifications. The JSON list carried by the
 * command is parsed with Gson into NotifyBean objects, and each one is passed to
 * WorkerUtil.setScheduleTime with the WebView activity as context.
 */
package com.elvavo.knoll.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.notification.WorkerUtil;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

public final class SendPushConfigHandler implements CommandHandler {

    @Override
    public void handle(String[] data) {
        if (data.length < 2) {
            LogUtil.e("SendPushConfig 缺少json参数");
            return;
        }
        // HandlerManager splits on every comma, so the JSON's own commas are joined back.
        String jsonString = String.join(",", Arrays.copyOfRange(data, 1, data.length));
        try {
            JsonElement jsonElement = JsonParser.parseString(jsonString);
            Gson gson = new Gson();
            List<NotifyBean> notifyBeans = gson.fromJson(jsonElement, new NotifyListTypeToken().getType()); // 自动转换为 List<NotifyBean>
            if (notifyBeans != null && !notifyBeans.isEmpty()) {
                // Without a live activity the parsed list is dropped and nothing is scheduled.
                if (WebViewActivity.getContext() != null) {
                    for (int i = 0; i < notifyBeans.size(); i++) {
                        WorkerUtil.setScheduleTime(WebViewActivity.getContext(), notifyBeans.get(i));
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON or a failed mapping is only logged; beans scheduled before an
            // exception in the loop stay scheduled.
            ExceptionLogger.log(e, new StringBuilder("SendPushConfig Gson failed:"));
        }
    }

}
