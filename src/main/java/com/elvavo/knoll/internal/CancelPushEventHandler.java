package com.elvavo.knoll.internal;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.notification.WorkerUtil;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

/**
 * cancelPushEvent 取消推送处理
 */
public final class CancelPushEventHandler implements CommandHandler {

    @Override
    public void handle(String[] parts) {
        // The parts after the command, joined back at their commas, must hold a JSON array of
        // notify entries. With fewer than two parts, the error is logged and nothing is cancelled.
        if (parts.length < 2) {
            LogUtil.e("CancellPushEvent 缺少json参数");
            return;
        }
        String pushNotifyListJson = String.join(",", Arrays.copyOfRange(parts, 1, parts.length));
        try {
            List<NotifyBean> notifyList = new Gson().fromJson(
                    JsonParser.parseString(pushNotifyListJson),
                    new NotifyListTypeToken().getType());
            // A null or empty list cancels nothing.
            if (notifyList != null && !notifyList.isEmpty()) {
                android.content.Context ctx = WebViewActivity.getContext();
                // Without a WebViewActivity context, nothing is cancelled or logged.
                if (ctx != null) {
                    LogUtil.d("CancellPushEvent NotifyList size:" + notifyList.size());
                    for (int i = 0; i < notifyList.size(); i++) {
                        WorkerUtil.cancelWorker(ctx, notifyList.get(i).getNotifyId());
                    }
                }
            }
        } catch (Exception e) {
            // A parse or cancel failure is logged and swallowed, so entries after a failing one
            // stay scheduled.
            ExceptionLogger.log(e, new StringBuilder("CancellPushEvent Gson failed:"));
        }
    }
}
