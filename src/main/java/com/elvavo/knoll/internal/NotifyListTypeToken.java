package com.elvavo.knoll.internal;

import com.google.gson.reflect.TypeToken;
import com.elvavo.knoll.bean.NotifyBean;

import java.util.List;

/**
 * Captures List<NotifyBean> for Gson.
 */
class NotifyListTypeToken extends TypeToken<List<NotifyBean>> {
}
