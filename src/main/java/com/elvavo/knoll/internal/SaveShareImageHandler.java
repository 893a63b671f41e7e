/*
 * Handles the bridge command that saves a shared image to the device gallery. handle reads the
 * image source and file name from the command pieces, then starts a background thread running
 * saveShareImage. That thread gets the bytes through loadImageBytes and writes them with
 * saveToMediaStore on Android 10 and later or saveToExternalPictures before that. It then shows a
 * success or failure toast. Empty bytes, a failed write or a thrown exception all end as a failed
 * SaveResult rather than escaping the thread.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class SaveShareImageHandler implements CommandHandler {

    /**
     * One client shared by every download; loadImageBytes calls it synchronously, so it must run
     * off the calling thread, as handle arranges.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public void handle(String[] data) {
        // data[0] is the command itself, so at least an image source in data[1] is required.
        if (data.length < 2) {
            LogUtil.e("saveShareImage missing param");
            return;
        }

        // 取 Activity，网络/IO 丢到子线程
        Activity activity = WebViewActivity.getContext();
        if (activity == null) {
            LogUtil.e("saveShareImage activity is null");
            return;
        }

        // 第 2 段：图片源（http/https URL 或 data:image/...;base64,xxx）
        String rawSrc = data[1];
        int nameIdx = 2;
        // The bridge splits on every comma, so a data: URL's payload arrives as the next piece.
        if (rawSrc != null && rawSrc.trim().matches("\"?data:[^,]*") && data.length > nameIdx) {
            rawSrc = rawSrc + "," + data[nameIdx++];
        }
        String src = (rawSrc == null) ? "" : rawSrc.trim();
        // One pair of surrounding double quotes is removed only when both ends have one; a lone
        // quote character is left as is.
        if (src.length() >= 2 && src.startsWith("\"") && src.endsWith("\"")) {
            src = src.substring(1, src.length() - 1);
        }
        if (TextUtils.isEmpty(src)) {
            ToastUtil.release(activity, "图片数据为空");
            return;
        }

        // 第 3 段：文件名
        String fileName = "";
        // With no piece at nameIdx, or a blank one, a timestamped PNG name is generated below.
        if (data.length > nameIdx) {
            String rawName = data[nameIdx];
            fileName = (rawName == null) ? "" : rawName.trim();
            if (fileName.length() >= 2 && fileName.startsWith("\"") && fileName.endsWith("\"")) {
                fileName = fileName.substring(1, fileName.length() - 1);
            }
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = "share_qr_" + System.currentTimeMillis() + ".png";
        }

        final String finalSrc = src;
        final String finalName = fileName;
        // handle returns as soon as the thread starts; the user learns the outcome only from the
        // toast.
        new Thread(() -> saveShareImage(activity, finalSrc, finalName), "wv-saveShareImage").start();
    }

    public static void saveShareImage(Activity activity, String src, String fileName) {
        SaveResult result;
        try {
            byte[] bytes = loadImageBytes(src);
            if (bytes == null || bytes.length == 0) {
                result = new SaveResult(false);
            } else {
                String mime;
                try {
                    // The MIME type follows the file name's extension, e.g. a.jpg gives
                    // image/jpeg; a missing or unknown extension falls back to image/png whatever
                    // the bytes are.
                    mime = URLConnection.guessContentTypeFromName(fileName);
                } catch (Exception e) {
                    mime = null;
                }
                if (TextUtils.isEmpty(mime)) {
                    mime = "image/png";
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    result = saveToMediaStore(activity, bytes, fileName, mime);
                } else {
                    result = saveToExternalPictures(activity, bytes, fileName);
                }
            }
        } catch (Exception e) {
            result = new SaveResult(false);
        }
        // Toast errors are caught on their own so they are logged instead of ending the background
        // thread with an exception.
        try {
            showResult(activity, result);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("saveShareImage error: "));
        }
    }

    /**
     * 加载图片字节：
     * <ul>
     *   <li>http/https：走 OkHttp 直接下载</li>
     *   <li>data:image/xxx;base64,yyy：解码出原始字节</li>
     *   <li>纯 base64 字符串：补 padding 后尝试解码</li>
     * </ul>
     */
    public static byte[] loadImageBytes(String src) throws IOException {
        if (TextUtils.isEmpty(src)) return null;
        src = src.trim();
        // Only data URLs with an image type take this path; the payload after the first comma is
        // decoded.
        if (src.startsWith("data:image/")) {
            int comma = src.indexOf(',');
            // With no comma, or nothing after it, control falls through to the later branches with
            // the whole string.
            if (comma >= 0 && comma + 1 < src.length()) {
                String b64 = src.substring(comma + 1).trim();
                // URL-safe base64 characters are mapped to the standard alphabet and padding is
                // restored: a 10-character payload has remainder 2, so "==" is appended to reach
                // 12.
                b64 = b64.replace('-', '+').replace('_', '/');
                int mod = b64.length() % 4;
                if (mod != 0) {
                    b64 += "====".substring(mod);
                }
                try {
                    return Base64.decode(b64, Base64.DEFAULT);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        if (src.startsWith("http://") || src.startsWith("https://")) {
            Request request = new Request.Builder()
                    .url(src)
                    .get()
                    .build();
            // execute blocks until the response arrives; try-with-resources closes the response on
            // every path, including the early null return.
            try (Response response = httpClient.newCall(request).execute()) {
                // A non-2xx status or a missing body gives null, which saveShareImage turns into a
                // failed save.
                if (!response.isSuccessful() || response.body() == null) {
                    LogUtil.e("download failed: " + response.code());
                    return null;
                }
                try (InputStream is = response.body().byteStream()) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // The whole body is buffered in memory, read 16 KiB at a time until read
                    // returns -1.
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = is.read(buf)) >= 0) {
                        os.write(buf, 0, n);
                    }
                    return os.toByteArray();
                }
            }
        }
        // 兜底：尝试按纯 base64 解码
        String b64 = src.trim().replace('-', '+').replace('_', '/');
        int mod = b64.length() % 4;
        if (mod != 0) {
            b64 += "====".substring(mod);
        }
        try {
            return Base64.decode(b64, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * Android 10+：写入 MediaStore.Images.Media.EXTERNAL_CONTENT_URI
     * RELATIVE_PATH = Pictures/Poker
     */
    public static SaveResult saveToMediaStore(Activity activity, byte[] bytes, String fileName, String mime) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Poker");
        // IS_PENDING = 1 hides the new entry from other apps until its bytes are written; it is
        // set back to 0 after the write.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        ContentResolver resolver = activity.getContentResolver();
        // insert returns null when the entry cannot be created, which is reported as a failed
        // save.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return new SaveResult(false);
        }
        // try-with-resources closes the stream before the pending flag is cleared, so the entry
        // becomes visible only with its full content.
        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os == null) {
                return new SaveResult(false);
            }
            os.write(bytes);
            os.flush();
        }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return new SaveResult(true);
    }

    /*
     * Android 9 及以下：写入 Pictures/Poker（外部公共目录）
     */
    public static SaveResult saveToExternalPictures(Activity activity, byte[] bytes, String fileName) throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(pictures, "Poker");
        // An existing directory is reused; failing to create a missing one counts as a failed
        // save.
        if (!dir.exists() && !dir.mkdirs()) {
            return new SaveResult(false);
        }
        File out = new File(dir, fileName);
        // The trailing separator makes the prefix check exact: a name like ../x.png resolves
        // outside Pictures/Poker and is rejected, and a sibling path such as Pictures/PokerX
        // cannot pass as a match.
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!out.getCanonicalPath().startsWith(dirPath)) {
            return new SaveResult(false);
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(bytes);
            fos.flush();
        }
        // 让相册感知（并尝试更新媒体库）
        MediaScannerConnection.scanFile(
                activity,
                new String[]{out.getAbsolutePath()},
                null,
                null
        );
        return new SaveResult(true);
    }

    private static void showResult(Activity activity, SaveResult result) {
        // Only the success flag is read; any message or path in the SaveResult is not shown.
        if (result.success) {
            ToastUtil.release(activity, "已保存到相册");
        } else {
            ToastUtil.release(activity, "保存失败");
        }
    }

}
