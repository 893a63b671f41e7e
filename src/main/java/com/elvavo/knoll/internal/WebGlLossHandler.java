/*
 * Ignores its arguments, sets the reload flag in preferences, then sends a log through OkhttpUtil
 * with the last stored route URL in a JSON body.
 */
package com.elvavo.knoll.internal;

import com.google.gson.JsonObject;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;
import com.elvavo.knoll.utils.SpUtil;

/**
 * 网页检测到 WebGL 图形上下文丢失时上报的命令。
 * <p>
 * 设置 KEY_RELOAD 标记，并上报日志。
 * </p>
 */
public final class WebGlLossHandler implements CommandHandler {
  @Override
  public void handle(String[] args) {
    // The flag is written before the log is sent, so it is stored whatever the send does.
    SpUtil.putBoolean(GlobalApplication.getContext(), SpUtil.KEY_RELOAD, true);
    // 取最后访问 URL，随日志一起上报
    String lastUrl = SpUtil.getString(GlobalApplication.getContext(), SpUtil.KEY_LAST_ROUTE_URL);
    // A missing URL is sent as an empty string, giving the body {"url":""}.
    if (lastUrl == null) lastUrl = "";
    JsonObject body = new JsonObject();
    body.addProperty("url", lastUrl);
    LogUtil.d("WebGLLossHandler webGLLoss url：" + lastUrl);
    OkhttpUtil.sendLog(WebViewActivity.adId, WebViewActivity.packageName, WebViewActivity.version,
        Config.LOG_ACTION.WV_ON_WEBGLLOSS, body.toString());
  }
}
