/*
 * Handles the reply to the package-data request. Only a 2xx reply with a non-empty body is parsed,
 * as ConfigResponse; when its API code is 0 it sets GlobalApplication's config-loaded flag and
 * writes routeConfig, entryUrl and the fetch time through SpUtil. Network failures, other statuses
 * and nonzero codes are only logged and change no stored state.
 */
package com.elvavo.knoll.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.bean.ConfigResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * channel 配置 回调
 *
 */
public final class PackageDataCallback implements Callback {
    @Override
    public final void onFailure(Call call, IOException e) {
        //请求失败
        e.printStackTrace();
        LogUtil.e("getPackageData request IOException: " + e.getMessage());
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        int responseCode = response.code();
        // string() reads and closes the body once, before the status check, so error bodies are
        // logged too.
        String responseBody = response.body().string();
        
        // 打印所有 HTTP 状态码的响应信息
        if (response.isSuccessful()) {
            LogUtil.d("getPackageData response [HTTP " + responseCode + "]: " + responseBody);
        } else {
            LogUtil.e("getPackageData request failed [HTTP " + responseCode + "]: " + response.message() + ", responseBody: " + responseBody);
            return;
        }

        if (!TextUtils.isEmpty(responseBody)) {
            // 使用 GsonBuilder 配置字段命名策略，字段名由 ConfigResponse.routeConfigJsonKey() 决定
            Gson gson = new GsonBuilder()
                    .setFieldNamingStrategy(f -> ConfigResponse.routeConfigJsonKey())
                    .create();
            // The naming lambda ignores its field argument, so every ConfigResponse field is read
            // from the one key that routeConfigJsonKey returns.
            ConfigResponse configResponse = gson.fromJson(responseBody, ConfigResponse.class);
            if (configResponse != null) {
                int responseCodeFromApi = configResponse.getCode();
                LogUtil.d("getPackageData response code: " + responseCodeFromApi);
                
                // code为0表示成功，非0表示失败
                if (responseCodeFromApi != 0) {
                    // A nonzero API code logs the raw body and leaves any earlier stored config in
                    // place.
                    LogUtil.e(""+ responseBody);
                    return;
                }
                
                // code为0时，读取 routeConfig 和 entryUrl
                String routeConfig = configResponse.getRouteConfig();
                String entryUrl = configResponse.getEntryUrl();
                
                LogUtil.d("从服务器获取到 routeConfig: " + routeConfig);
                LogUtil.d("从服务器获取到 entryUrl: " + entryUrl);
                
                // 标记配置已加载
                GlobalApplication.setConfigLoaded(true);

                // Empty values do not overwrite what is stored, while the fetch time below is
                // written on every code-0 reply.
                if (!TextUtils.isEmpty(routeConfig)) {
                    SpUtil.putString(GlobalApplication.getContext(), SpUtil.KEY_CONFIG_INFO, routeConfig);
                }
                /*服务器返回的entryUrl不为空就存入*/
                if (!TextUtils.isEmpty(configResponse.getEntryUrl())){
                    SpUtil.putString(GlobalApplication.getContext(), SpUtil.KEY_ENTRY_URL, configResponse.getEntryUrl());
                }

                // 记录获取配置的时间（无论是否有 entryUrl）
                long currentTime = System.currentTimeMillis();
                SpUtil.putLong(GlobalApplication.getContext(), SpUtil.KEY_GET_CONFIG_TIME, currentTime);
            }
        }
    }
}
