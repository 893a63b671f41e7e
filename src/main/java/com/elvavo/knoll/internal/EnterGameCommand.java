/*
 * Command handler that ignores its parameters and only writes a debug log line.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.utils.LogUtil;

public final class EnterGameCommand implements CommandHandler {
    @Override
    public void handle(String[] params) {
        LogUtil.d("--------enterGame");
    }
}
