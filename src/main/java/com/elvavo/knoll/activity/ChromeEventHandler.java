package com.elvavo.knoll.activity;

import android.net.Uri;
import android.webkit.ValueCallback;

/** Receives the page's WebChromeClient events that need the host activity. */
public interface ChromeEventHandler {
    /** The page's file input asks for files; the callback must be answered once (null on cancel). */
    void handleFileChooser(ValueCallback<Uri[]> filePathCallback);
}
