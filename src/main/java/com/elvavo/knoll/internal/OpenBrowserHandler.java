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
  public void handle(String[] result) {
    if (result.length < 2) {
      LogUtil.d("openBrowserUrl缺少URL参数");
      return;
    }
    String opendUrl = result[1];
    opendUrl = opendUrl.replace("https//", "https://");
    opendUrl = opendUrl.replace("http//", "http://");
    LogUtil.d("---------openBrowserUrl: " + opendUrl);
    if (WebViewActivity.getContext() != null && !TextUtils.isEmpty(opendUrl)) {
      Uri browserUri = Uri.parse(opendUrl);
      String scheme = browserUri.getScheme();
      // Only http and https are opened. A URL with no scheme gives null and is rejected too.
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        LogUtil.e("openBrowserUrl unsupported scheme: " + scheme);
        return;
      }
      LogUtil.d("-----跳转外部浏览器: " + opendUrl);
      Intent broIntent = new Intent(Intent.ACTION_VIEW);
      broIntent.setData(browserUri);
      WebViewActivity.getContext().startActivity(broIntent);
    }
  }
}
