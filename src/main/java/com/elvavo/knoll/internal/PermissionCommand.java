/*
 * Bridge command that answers a JS permission request through BridgeEvent.PERMISSION with a JSON
 * object of requestId, permissionType, granted and status. The type is normalized to read or save,
 * a top activity that is not WebViewActivity gets unsupported_host, and a null top activity gets
 * no answer. Save below Android 10 asks the user through WebViewActivity, with a
 * PermissionCallback that calls deliver later; every other request is granted at once.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

import org.json.JSONObject;

/**
 * {@code permission} —— 申请权限。
 *
 * <p>参数：{@code requestId}；可选 {@code permissionType}（{@code read} / {@code
 * save}，其他值按 read 处理）。read 直接授予；save 在 API 29 及以上直接授予，以下经
 * {@link WebViewActivity#ensureLegacyWriteStorage} 申请 {@code WRITE_EXTERNAL_STORAGE}。结果经 {@link
 * BridgeEvent#PERMISSION} 回写（granted: true/false，status: granted/denied/unsupported_host）。
 */
public final class PermissionCommand implements CommandHandler {
    @Override
    public void handle(String[] args) {
        if (args.length < 2) {
            LogUtil.e("permission missing requestId");
            return;
        }
        // unquote turns null into an empty string, so requestId is never null here and an empty id
        // is still answered.
        String requestId = unquote(args[1]);
        String permissionType = "read";
        if (args.length >= 3) {
            String pt = unquote(args[2]);
            if (!TextUtils.isEmpty(pt)) {
                permissionType = pt;
            }
        }
        // The match is exact and case-sensitive; example: "SAVE" or "write" both become read.
        if (!"save".equals(permissionType)) {
            permissionType = "read";
        }
        Activity host = ActivityResolver.getTopActivity();
        // With no activity there is no answer to JS at all, only a log entry.
        if (host == null) {
            LogUtil.e("permission activity null");
            return;
        }
        if (!(host instanceof WebViewActivity)) {
            try {
                JSONObject result = new JSONObject();
                result.put("requestId", requestId == null ? "" : requestId);
                result.put("permissionType", permissionType);
                result.put("granted", false);
                result.put("status", "unsupported_host");
                // JSONObject.quote wraps the JSON text as one JS string literal, so JS receives a
                // single string to parse.
                WebViewJsInvoker.invoke(BridgeEvent.PERMISSION, JSONObject.quote(result.toString()));
            } catch (Exception e) {
                ExceptionLogger.log(e, new StringBuilder("permission unsupported host deliver failed: "));
            }
            return;
        }
        if ("read".equals(permissionType)) {
            deliver(requestId, permissionType, true, "granted");
            return;
        }
        // From Android 10 save is granted without asking for WRITE_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deliver(requestId, permissionType, true, "granted");
            return;
        }
        LogUtil.d("permission save: ensure WRITE_EXTERNAL_STORAGE requestId=" + requestId);
        // The answer arrives later through PermissionCallback, which calls deliver with granted or
        // denied.
        WebViewActivity.ensureLegacyWriteStorage(new PermissionCallback(requestId, permissionType));
    }

    /**
     * Shared by the direct branches and PermissionCallback; any failure while building or sending
     * is logged and JS gets no answer.
     */
    public static void deliver(String requestId, String permissionType, boolean granted, String status) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId == null ? "" : requestId);
            result.put("permissionType", permissionType);
            result.put("granted", granted);
            result.put("status", status);
            LogUtil.d("permission type=" + permissionType + " granted=" + granted + " status=" + status);
            WebViewJsInvoker.invoke(BridgeEvent.PERMISSION, JSONObject.quote(result.toString()));
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("permission deliver failed: "));
        }
    }

    /**
     * Example: "  \"abc\" " becomes abc; a lone quote is returned as is because at least two
     * characters are needed.
     */
    private static String unquote(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }
}
