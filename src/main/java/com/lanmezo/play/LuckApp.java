package com.lanmezo.play;

import com.google.gson.Gson;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.bean.AdjustInfo;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.SpUtil;

public class LuckApp {
    public static String loadContent() {
        String json = SpUtil.getString(GlobalApplication.getContext(), SpUtil.ADJUST_INFO_KEY);
        LogUtil.d("获取到归因信息 "+"修改前: " + json);
        AdjustInfo adjustInfo = new Gson().fromJson(json, AdjustInfo.class);
        // Gson yields null for a missing or empty string: nothing is stored yet, so it is returned as is.
        if (adjustInfo == null) {
            return json;
        }
        // The cleared fields are saved back under the same key, so later reads also see them
        // empty.
        adjustInfo.getAttribution().setEntryUrl("");
        adjustInfo.getAttribution().setLinkConfig("");
        json = new Gson().toJson(adjustInfo);
        LogUtil.d("获取到归因信息 "+"修改后: " + json);
        SpUtil.putString(GlobalApplication.getContext(), SpUtil.ADJUST_INFO_KEY,json);
        LogUtil.d("获取到归因信息" + json);
        return json;
    }
}
