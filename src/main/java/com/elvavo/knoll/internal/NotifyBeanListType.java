package com.elvavo.knoll.internal;

import com.google.gson.reflect.TypeToken;
import com.elvavo.knoll.bean.NotifyBean;

import java.util.List;

/**
 * {@code List<NotifyBean>} 的 Gson 类型令牌（空子类固定泛型供 {@link
 * com.google.gson.Gson} 识别）。
 */
class NotifyBeanListType extends TypeToken<List<NotifyBean>> {
    /**
     * Gson reads List<NotifyBean> from this subclass's generic superclass.
     */
    public NotifyBeanListType() {}
}
