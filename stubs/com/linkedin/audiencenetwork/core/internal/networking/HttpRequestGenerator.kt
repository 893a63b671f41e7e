// Stand-in for the LinkedIn Audience Network SDK's request builder.
package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody

object HttpRequestGenerator {
    /**
     * A is the response type and B the event type; the stand-in needs neither to build the request.
     */
    @Suppress("UNUSED_PARAMETER")
    fun <A, B> generate(
        method: HttpRequest.Method,
        host: String,
        path: String,
        body: HttpRequestBody,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    ): HttpRequest = HttpRequest(method, host, path, body)
}
