/*
 * Chrome client for the app's WebView. It sends page console output to the warning log and hands
 * file chooser requests to the handler it was given.
 */
package com.elvavo.knoll.internal;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elvavo.knoll.activity.ChromeEventHandler;
import com.elvavo.knoll.utils.LogUtil;

public final class H5WebChromeClient extends WebChromeClient {
    public final ChromeEventHandler handler;

    public H5WebChromeClient(ChromeEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage == null) {
            return super.onConsoleMessage(null);
        }
        LogUtil.w("H5Console(" + consoleMessage.messageLevel() + "): " + consoleMessage.message() + " @ " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
        // Returning false leaves the message unhandled, so WebView may still apply its own default
        // console handling.
        return false;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells WebView that the handler now owns filePathCallback and must answer
        // it; with no handler, false reports that no chooser is shown.
        if (handler != null) {
            handler.handleFileChooser(filePathCallback);
            return true;
        }
        return false;
    }
}
