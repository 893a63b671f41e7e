// Stand-in for the LinkedIn Audience Network SDK's network service: sends the request with OkHttp.
package com.linkedin.audiencenetwork.core.networking

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class NetworkService(private val client: OkHttpClient = OkHttpClient()) {

    /**
     * The target is https://host unless the system property HOST_PROPERTY names a base URL, such as
     * http://127.0.0.1:8080. A 2xx status reaches onSuccess with the body read as clazz (JSONObject
     * or String; an empty body is null). Any other status, or no answer, reaches onFailure; with no
     * answer the status code is -1.
     */
    fun <T> execute(httpRequest: HttpRequest, listener: HttpResponseListener<T>, clazz: Class<T>) {
        val base = System.getProperty(HOST_PROPERTY) ?: "https://${httpRequest.host}"
        val body = httpRequest.body
        val request = Request.Builder()
            .url(base.trimEnd('/') + httpRequest.path)
            .method(
                httpRequest.method.name,
                body.bodyGenerator().toString().toRequestBody(body.contentType.toMediaType())
            )
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onFailure(e.message ?: e.toString(), -1)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    if (!it.isSuccessful) {
                        listener.onFailure(it.message.ifEmpty { "HTTP ${it.code}" }, it.code)
                        return
                    }
                    val parsed = try {
                        when {
                            text.isBlank() -> null
                            clazz == JSONObject::class.java -> clazz.cast(JSONObject(text))
                            else -> clazz.cast(text)
                        }
                    } catch (e: JSONException) {
                        listener.onFailure(e.message ?: e.toString(), it.code)
                        return
                    }
                    listener.onSuccess(HttpResponse(it.code, parsed))
                }
            }
        })
    }

    companion object {
        const val HOST_PROPERTY = "audiencenetwork.host"
    }
}
