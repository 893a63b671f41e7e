/*
 * OkHttp callback for log-report requests that only logs: a network failure with its stack trace,
 * and a completed response's status and body at debug level for 2xx codes or error level
 * otherwise.
 */
package com.elvavo.knoll.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * send log 统一回调
 *
 */
public final class LogCallback implements Callback {
    @Override
    public final void onFailure(Call call, IOException e) {
        LogUtil.e("logAction request IOException: " + e.getMessage());
        e.printStackTrace();
    }
    
    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        int responseCode = response.code();
        // string() reads the whole body and closes it, so it can be read once; the same text
        // serves both branches.
        String responseBody = response.body().string();
        
        // 打印所有 HTTP 状态码的响应信息
        if (response.isSuccessful()) {
            LogUtil.d("logAction response [HTTP " + responseCode + "]: " + responseBody);
        } else {
            LogUtil.e("logAction request failed [HTTP " + responseCode + "]: " + response.message() + ", responseBody: " + responseBody);
        }
    }
}
