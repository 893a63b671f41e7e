/*
 * Runs TrackingServiceImpl against a local JDK HttpServer, started fresh for each test on a free
 * loopback port. Each request to /event is queued as its method, a space and its body, and is
 * answered with whatever status the test has set. NetworkService finds the server through a system
 * property that is set before each test and cleared after it. send builds the service and blocks
 * until one wrapped event has been sent, then returns the result.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test

class TrackingServiceImplTest {

    private class AdClick(val adId: String) : TrackingEvent {
        override fun toJson(): JSONObject = JSONObject().put("adId", adId)
    }

    private lateinit var server: HttpServer
    private val requests = LinkedBlockingQueue<String>()

    /**
     * The test thread writes this and the server's handler thread reads it, so it is volatile.
     */
    @Volatile
    private var status = 200

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/event") { exchange ->
            requests.add(exchange.requestMethod + " " + exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        System.setProperty(NetworkService.HOST_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        System.clearProperty(NetworkService.HOST_PROPERTY)
        server.stop(0)
    }

    private fun send() = runBlocking {
        TrackingServiceImpl(NetworkService(), Dispatchers.IO, LiUncaughtExceptionHandler())
            .send(TrackingEventWrapper(AdClick("ad-1"), 1234L))
    }

    @Test
    fun sendPostsTheEventAndSucceeds() {
        assertSame(ResultWrapper.SuccessWithoutData, send())
        // Waits up to 5 s for the handler thread, and !! fails the test with an exception if
        // nothing arrived.
        val request = requests.poll(5, TimeUnit.SECONDS)!!
        // The split is at the first space, so any spaces inside the JSON body stay in the body.
        assertEquals("POST", request.substringBefore(' '))
        val body = JSONObject(request.substringAfter(' '))
        assertEquals(1234L, body.getLong("eventTime"))
        assertEquals("ad-1", body.getJSONObject("event").getString("adId"))
    }

    @Test
    fun serverErrorGivesFailureWithStatusCode() {
        status = 500
        val result = send() as ResultWrapper.Failure
        assertEquals("HTTP Status Code: 500", result.message)
    }
}
