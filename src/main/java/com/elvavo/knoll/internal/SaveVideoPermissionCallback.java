/*
 * Carries a save request's activity, URL and id through the storage permission check. When the
 * permission is granted, it downloads and saves the video, then reports success or the returned
 * error to the page through SaveVideoCommand.deliver. A denial reports failure without downloading
 * anything.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;

import com.elvavo.knoll.utils.PermissionHelper;

import java.util.List;
import java.util.function.Consumer;

// Marshals the storage permission result back to SaveVideoCommand.
public final class SaveVideoPermissionCallback implements PermissionHelper.Callback {

    public final Activity activity;
    public final String url;
    public final String requestId;

    public SaveVideoPermissionCallback(Activity activity, String url, String requestId) {
        this.activity = activity;
        this.url = url;
        this.requestId = requestId;
    }

    @Override
    public void onGranted() {
        // A null error means the video was saved.
        MediaSaver.downloadAndSaveAsync(activity, url, (Consumer<String>) error -> {
            // The saver's error string is passed through unchanged as the reported error.
            if (error != null) {
                SaveVideoCommand.deliver(requestId, error, false);
            } else {
                SaveVideoCommand.deliver(requestId, null, true);
            }
        });
    }

    @Override
    public void onDenied(List deniedPermissions) {
        SaveVideoCommand.deliver(requestId, "storage permission denied", false);
    }
}
