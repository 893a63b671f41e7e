/*
 * Gson type token for a list of NotifyBean, used by NotifyStorage.removeById to parse the stored
 * list.
 */
package com.elvavo.knoll.internal;

import com.google.gson.reflect.TypeToken;
import com.elvavo.knoll.bean.NotifyBean;

import java.util.List;

class NotifyRemoveTypeToken extends TypeToken<List<NotifyBean>> {
}
