/*
 * Bridge command that starts the native image picker for a JS request. It needs a non-empty
 * request id, answers any host other than WebViewActivity at once with a non-cancelled result, an
 * empty asset list and unsupported_host, and otherwise passes the id, media type and a limit of at
 * least one to WebViewActivity.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@code pickImage} —— JS 打开图库选择图片。
 *
 * <p>参数：{@code requestId}；可选 {@code mediaType}（默认 photo）、{@code limit}（默认 1，至少 1）。
 * 交给 {@link WebViewActivity#startNativePickImage} 处理；非主 WebViewActivity 时经
 * {@link BridgeEvent#PICK_IMAGE} 回写 unsupported_host。
 */
public final class PickImageCommand implements CommandHandler {
    @Override
    public void handle(String[] args) {
        if (args.length < 2) {
            LogUtil.e("pickImage missing requestId");
            return;
        }
        String requestId = unquote(args[1]);
        // An empty id ends the call with only a log entry; JS gets no answer.
        if (TextUtils.isEmpty(requestId)) {
            LogUtil.e("pickImage empty requestId");
            return;
        }
        Activity host = ActivityResolver.getTopActivity();
        // A null top activity also takes this branch, so JS still gets the unsupported_host
        // answer.
        if (!(host instanceof WebViewActivity)) {
            try {
                JSONObject result = new JSONObject();
                result.put("requestId", requestId);
                result.put("didCancel", false);
                result.put("assets", new JSONArray());
                result.put("errorCode", "unsupported_host");
                result.put("errorMessage", "pickImage only supports main WebViewActivity");
                WebViewJsInvoker.invoke(BridgeEvent.PICK_IMAGE, JSONObject.quote(result.toString()));
            } catch (Exception e) {
                ExceptionLogger.log(e, new StringBuilder("pickImage unsupported host deliver failed: "));
            }
            return;
        }
        String mediaType = "photo";
        if (args.length >= 3) {
            String mt = unquote(args[2]);
            // A blank media type keeps photo; any other value is passed on unchecked.
            if (!TextUtils.isEmpty(mt)) {
                mediaType = mt;
            }
        }
        int limit = 1;
        if (args.length >= 4) {
            try {
                // Example: "3" gives 3, "abc" falls back to 1, and "0" or "-2" are raised to 1 by
                // the check below.
                limit = Integer.parseInt(unquote(args[3]));
            } catch (NumberFormatException ignored) {
                limit = 1;
            }
        }
        if (limit < 1) {
            limit = 1;
        }
        LogUtil.d("pickImage requestId=" + requestId + " mediaType=" + mediaType + " limit=" + limit);
        WebViewActivity.startNativePickImage(requestId, mediaType, limit);
    }

    /** 去除首尾空白及包裹的双引号。 */
    public static String unquote(String s) {
        // Null becomes an empty string, so callers never receive null.
        if (s == null) {
            return "";
        }
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }
}
