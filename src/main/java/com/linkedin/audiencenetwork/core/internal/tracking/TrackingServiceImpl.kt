/*
 * Sends one tracking event as a JSON POST to a fixed host and path, running the whole call on the
 * injected IO coroutine context. The request is built first, then the suspend function waits on
 * the network service's callback listener through a cancellable continuation. Whichever callback
 * fires first decides the returned ResultWrapper<Unit>.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.core.tracking.TrackingService

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Singleton
internal class TrackingServiceImpl @Inject constructor(
    private val networkService: NetworkService,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
): TrackingService {
    /**
     * The return type is inferred from withContext, so send yields the ResultWrapper<Unit> that
     * one of the listener callbacks resumes with.
     */
    override suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>) =
        withContext(ioCoroutineContext) {
        // The body is handed over as a lambda that calls eventBody(event), and the exception
        // handler is passed along with it.
        val httpRequest = HttpRequestGenerator.generate<JSONObject, Event>(
            method = HttpRequest.Method.POST,
            host = MEASUREMENT_HOST,
            path = EVENT_ENDPOINT,
            body = HttpRequestBody(
                contentType = "application/json",
                bodyGenerator = { eventBody(event) }
            ),
            liUncaughtExceptionHandler = liUncaughtExceptionHandler
        )

        // Suspends until the listener resumes it; if the calling coroutine is cancelled first, the
        // continuation becomes inactive and later callbacks do nothing.
        suspendCancellableCoroutine<ResultWrapper<Unit>> { continuation ->
            networkService.execute<JSONObject>(
                httpRequest = httpRequest,
                object : HttpResponseListener<JSONObject> {
                    // Any success response maps to SuccessWithoutData; the response body is not
                    // read.
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        // Resuming an inactive, cancelled or already resumed continuation would
                        // throw, so the callback is skipped instead.
                        if (continuation.isActive) {
                            continuation.resume(ResultWrapper.SuccessWithoutData, null)
                        }
                    }

                    // The status code is folded into the message string of the Failure, with no
                    // cause attached.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        if (continuation.isActive) {
                            continuation.resume(
                                ResultWrapper.Failure(
                                    reason,
                                    null,
                                    "HTTP Status Code: $httpStatusCode"
                                ),
                                null
                            )
                        }
                    }
                },
                JSONObject::class.java
            )
        }
    }

    private companion object {
        const val MEASUREMENT_HOST = "events.example"
        const val EVENT_ENDPOINT = "/event"
    }
}
