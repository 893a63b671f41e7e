// Stand-in for the LinkedIn Audience Network SDK's HTTP response.
package com.linkedin.audiencenetwork.core.networking

class HttpResponse<T>(
    val statusCode: Int,
    val body: T?
)
