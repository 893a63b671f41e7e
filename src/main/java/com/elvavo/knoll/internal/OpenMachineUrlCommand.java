/*
 * Opens the URL in args[1] inside a MachineActivity. It is launched for a result from the current
 * WebViewActivity, so the result from CloseMachineCommand goes back there.
 */
package com.elvavo.knoll.internal;

import android.content.Intent;
import android.text.TextUtils;

import com.elvavo.knoll.activity.MachineActivity;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

public final class OpenMachineUrlCommand implements CommandHandler {

    @Override
    public void handle(String[] args) {
        if (args.length < 2) {
            LogUtil.d("machineUrlopenURL缺少URL参数");
            return;
        }
        String url = args[1].replace("https//", "https://").replace("http//", "http://");
        LogUtil.d("---------machineUrlopenURL: " + url);

        if (WebViewActivity.getContext() != null && !TextUtils.isEmpty(url)) {
            LogUtil.d("----- 跳转跳转内部机台 webView：" + url);
            Intent intent = new Intent(WebViewActivity.getContext(), MachineActivity.class);
            intent.putExtra(MachineActivity.KEY_URL, url);
            WebViewActivity.getContext().startActivityForResult(intent, MachineActivity.REQUEST_CODE);
        }
    }
}
