package com.elvavo.knoll.internal;

import com.google.gson.reflect.TypeToken;
import com.elvavo.knoll.bean.NotifyBean;

import java.util.List;

class NotifyListTokenA extends TypeToken<List<NotifyBean>> {
    public NotifyListTokenA() {}
}
