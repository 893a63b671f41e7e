/*
 * Shares text and an image from the web page. handle splits the arguments into a title and a
 * base64 image, then writes the decoded image to a cache file on a background thread. It then
 * opens the share dialog on the UI thread with a ShareResultReporter, which reports the outcome to
 * the page. trimQuotes, saveBase64Image and decodeBase64Image are the helpers along that path.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.share.ShareManager;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

public final class ShareAppCommand implements CommandHandler {

    @Override
    public void handle(String[] args) {
        if (args.length < 3) {
            LogUtil.e("shareApp missing param");
            return;
        }

        final Activity activity = WebViewActivity.getContext();
        if (activity == null) {
            LogUtil.e("shareApp activity is null");
            return;
        }

        // 从下标 1 起到第一个 data:image/ 元素之前的部分用逗号拼接为分享文字，其后的部分拼接为图片 base64（应对内容被拆分成多个元素）
        int start = 2;
        int firstBase64Idx = start;
        // The scan finds the first element starting with data:image/. For
        // ["shareApp","Hi","there","data:image/png;base64","abcd"] it stops at index 3.
        while (firstBase64Idx < args.length) {
            String s = trimQuotes(args[firstBase64Idx]);
            if (s.startsWith("data:image/")) break;
            firstBase64Idx++;
        }
        // 若没找到 data:image/，图片内容从下标 2 开始
        if (firstBase64Idx >= args.length) firstBase64Idx = start;

        String joinedTitle = "";
        // The title is args[1] up to the image start, rejoined with commas because splitting broke
        // it apart; in that example it becomes "Hi,there".
        if (1 < firstBase64Idx && 1 < args.length) {
            StringBuilder sb = new StringBuilder();
            int end = Math.min(firstBase64Idx, args.length);
            for (int i = 1; i < end; i++) {
                if (i > 1) sb.append(',');
                sb.append(args[i]);
            }
            joinedTitle = sb.toString();
        }
        final String title = trimQuotes(joinedTitle);

        String joinedBase64 = "";
        // When no marker is found, this part starts at index 2, so only args[1] becomes the title.
        if (firstBase64Idx < args.length) {
            StringBuilder sb = new StringBuilder();
            int end = Math.min(args.length, args.length);
            for (int i = firstBase64Idx; i < end; i++) {
                if (i > firstBase64Idx) sb.append(',');
                sb.append(args[i]);
            }
            joinedBase64 = sb.toString();
        }
        final String base64 = trimQuotes(joinedBase64);
        // Sharing stops only when both parts trim to empty; a title alone or an image alone still
        // proceeds.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(base64)) {
            ToastUtil.release(activity, "分享内容为空");
            return;
        }

        // Decoding and file writing run off the UI thread, and the share dialog is then posted
        // back to the UI thread with runOnUiThread.
        new Thread(() -> {
            try {
                // imagePath is null when there is no image or when decoding or writing fails, and
                // it is passed on as is.
                final String imagePath = saveBase64Image(activity, base64);
                activity.runOnUiThread(() -> {
                    try {
                        ShareManager.shareFiveChannelImageText(activity, title, imagePath, new ShareResultReporter());
                    } catch (Throwable t) {
                        ToastUtil.release(activity, "分享失败");
                        ErrorLogger.log(t, new StringBuilder("shareApp show error: "));
                    }
                });
            } catch (Throwable t) {
                ToastUtil.release(activity, "分享失败");
                ErrorLogger.log(t, new StringBuilder("shareApp error: "));
            }
        }, "wv-shareApp").start();
    }

    /**
     * Trims whitespace and removes one pair of surrounding double quotes, so "\"hi\"" gives "hi".
     * A lone quote is left as it is, and null gives an empty string.
     */
    public static String trimQuotes(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static String saveBase64Image(Activity activity, String base64) {
        if (activity == null || TextUtils.isEmpty(base64)) return null;

        byte[] bytes = decodeBase64Image(base64);
        if (bytes == null || bytes.length == 0) return null;

        try {
            File dir = activity.getExternalCacheDir();
            if (dir == null) dir = activity.getCacheDir();
            File shareDir = new File(dir, "share");
            // Returns null when the share folder is missing and cannot be created.
            if (!shareDir.exists() && !shareDir.mkdirs()) return null;

            // The millisecond timestamp in the name keeps files from overwriting each other. The
            // .png suffix is used whatever the real image format is.
            File out = new File(shareDir, "share_app_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
                fos.flush();
            }
            return out.getAbsolutePath();
        } catch (Throwable t) {
            // Any write failure returns null instead of throwing.
            return null;
        }
    }

    private static byte[] decodeBase64Image(String input) {
        if (TextUtils.isEmpty(input)) return null;
        String s = input.trim();
        // 支持 data:image/png;base64,xxxx
        if (s.startsWith("data:image/")) {
            // Keeps only the text after the first comma, dropping the data URL header.
            int idx = s.indexOf(',');
            if (idx >= 0 && idx + 1 < s.length()) {
                s = s.substring(idx + 1);
            }
        }
        if (TextUtils.isEmpty(s)) return null;

        // 兼容 URL-safe Base64
        s = s.trim().replace('-', '+').replace('_', '/');
        int mod = s.length() % 4;
        if (mod != 0) {
            s = s + "====".substring(mod);
        }
        try {
            // Malformed input returns null instead of throwing.
            return Base64.decode(s, Base64.DEFAULT);
        } catch (Throwable t) {
            return null;
        }
    }
}
