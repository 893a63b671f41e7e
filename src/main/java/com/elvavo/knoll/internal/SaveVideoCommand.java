package com.elvavo.knoll.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

import org.json.JSONObject;

// "saveVideo" — saves the remote video and reports the result back to the page.
public final class SaveVideoCommand implements CommandHandler {

    @Override
    public void handle(String[] args) {
        if (args.length < 3) {
            LogUtil.e("saveVideo missing params");
            return;
        }
        String requestId = unquote(args[1]);
        // The URL may itself contain commas, so the remaining arguments are joined back.
        StringBuilder sb = new StringBuilder(unquote(args[2]));
        for (int i = 3; i < args.length; i++) {
            sb.append(',').append(unquote(args[i]));
        }
        String url = sb.toString();

        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(url)) {
            LogUtil.e("saveVideo empty requestId/url");
            deliver(requestId, "invalid_args", false);
            return;
        }

        Activity activity = ActivityResolver.getTopActivity();
        if (activity == null) {
            LogUtil.e("saveVideo host activity is null");
            deliver(requestId, "no_activity", false);
            return;
        }
        if (!(activity instanceof WebViewActivity)) {
            deliver(requestId, "unsupported_host", false);
            return;
        }

        LogUtil.d("saveVideo requestId=" + requestId + " url=" + url);
        WebViewActivity.ensureLegacyWriteStorage(new SaveVideoPermissionCallback(activity, url, requestId));
    }

    // Strips a single surrounding pair of double quotes. Tolerant of already-bare strings.
    public static String unquote(String s) {
        if (s == null) return "";
        String trimmed = s.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    // Sends the save result back to the page as a quoted JSON string.
    public static void deliver(String requestId, String error, boolean success) {
        try {
            JSONObject json = new JSONObject();
            json.put("requestId", requestId == null ? "" : requestId);
            json.put("success", success);
            if (!TextUtils.isEmpty(error)) json.put("error", error);
            WebViewJsInvoker.invoke(BridgeEvent.SAVE_VIDEO, JSONObject.quote(json.toString()));
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("saveVideo deliver failed: "));
        }
    }
}
