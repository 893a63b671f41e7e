/*
 * Gson type token that lets JSON be parsed into a ConfigBean.
 */
package com.elvavo.knoll.internal;

import com.google.gson.reflect.TypeToken;
import com.elvavo.knoll.bean.ConfigBean;

class ConfigBeanTypeToken extends TypeToken<ConfigBean> {
    public ConfigBeanTypeToken() {
    }
}
