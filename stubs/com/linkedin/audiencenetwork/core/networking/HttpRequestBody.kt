// Stand-in for the LinkedIn Audience Network SDK's request body: the JSON is built when the request is sent.
package com.linkedin.audiencenetwork.core.networking

import org.json.JSONObject

class HttpRequestBody(
    val contentType: String,
    val bodyGenerator: () -> JSONObject
)
