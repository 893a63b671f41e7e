package com.elvavo.knoll.internal;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/** Replies for /__sdk_pick__/ requests that cannot be served (see SdkWebViewClient). */
public final class PickImageResponses {

    private PickImageResponses() {
    }

    /** 404 with the same CORS header as a served file, so the page sees the error, not a CORS failure. */
    public static WebResourceResponse errorResponse() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", headers,
                new ByteArrayInputStream(new byte[0]));
    }
}
