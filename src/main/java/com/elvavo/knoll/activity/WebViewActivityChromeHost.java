/*
 * Connects the game page's file input to a system chooser that offers images only, started with
 * GET_CONTENT under request code REQ_PICK_IMAGE. The WebView's callback is kept on the activity
 * until the result arrives. If starting the chooser throws, the callback is answered with null at
 * once.
 */
package com.elvavo.knoll.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.elvavo.knoll.utils.LogUtil;

/** Opens the image picker for the game page's file input; the result comes back in onActivityResult. */
public final class WebViewActivityChromeHost implements ChromeEventHandler {

    public final WebViewActivity activity;

    public WebViewActivityChromeHost(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // Stored before launching so that the activity's result handling can answer it. It is
        // cleared again on failure, which keeps the activity from answering it a second time.
        activity.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), WebViewActivity.REQ_PICK_IMAGE);
        } catch (Exception e) {
            LogUtil.e("file chooser failed: " + e.getMessage());
            activity.filePathCallback = null;
            filePathCallback.onReceiveValue(null);
        }
    }
}
