/*
 * Opens the URL in args[1] in an external app via ACTION_VIEW, after restoring a missing colon
 * after http or https. Only http and https schemes are launched, and nothing happens without a
 * WebViewActivity context.
 */
package com.elvavo.knoll.internal;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

/**
 * 网页 openBrowserUrl 跳外部浏览器命令。
 * <p>
 * 处理 https// → https:// / http// → http:// 的修正，
 * 然后通过 ACTION_VIEW Intent 跳转到系统浏览器。
 * </p>
 */
public final class OpenBrowserHandler implements CommandHandler {
  @Override
  public void handle(String[] args) {
    if (args.length < 2) {
      LogUtil.d("openBrowserUrl缺少URL参数");
      return;
    }
    String url = args[1];
    // replace repairs every occurrence in the string, not only a leading one.
    url = url.replace("https//", "https://");
    url = url.replace("http//", "http://");
    LogUtil.d("---------openBrowserUrl: " + url);
    if (WebViewActivity.getContext() != null && !TextUtils.isEmpty(url)) {
      Uri browserUri = Uri.parse(url);
      String scheme = browserUri.getScheme();
      // A null scheme, as from a relative string, fails both checks and is rejected.
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        LogUtil.e("openBrowserUrl unsupported scheme: " + scheme);
        return;
      }
      LogUtil.d("-----跳转外部浏览器: " + url);
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(browserUri);
      WebViewActivity.getContext().startActivity(browserIntent);
    }
  }
}
