// Stand-in for the LinkedIn Audience Network SDK's HTTP request.
package com.linkedin.audiencenetwork.core.networking

class HttpRequest(
    val method: Method,
    val host: String,
    val path: String,
    val body: HttpRequestBody
) {
    enum class Method {
        POST
    }
}
