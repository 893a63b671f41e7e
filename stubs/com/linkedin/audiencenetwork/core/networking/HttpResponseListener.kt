// Stand-in for the LinkedIn Audience Network SDK's response listener.
package com.linkedin.audiencenetwork.core.networking

interface HttpResponseListener<T> {
    fun onSuccess(response: HttpResponse<T>)

    fun onFailure(reason: String, httpStatusCode: Int)
}
