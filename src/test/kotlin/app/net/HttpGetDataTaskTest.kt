/*
 * Runs HttpGetDataTask subclasses against a local MockWebServer and drives the main looper until
 * each task finishes. It checks the body, content type and progress units of a good response. It
 * also checks the error id for an HTTP error status, a refused connection, a dropped connection,
 * locked internet access and a malformed URL, and that cancel() stops a request in flight. setUp
 * gives NetworkStatus the application context and unlocks InternetAccess before the server starts.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.ProgressTask
import runMainUntil

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class HttpGetDataTaskTest {
    private val server = MockWebServer()

    /**
     * Keeps the response body as text so tests can check what processResponse received.
     */
    class TextTask(url: String) : HttpGetDataTask(url) {
        var text: String? = null

        override fun processResponse(response: Response) {
            text = response.body!!.string()
        }
    }

    @Before
    fun setUp() {
        NetworkStatus.context = RuntimeEnvironment.getApplication()
        InternetAccess.locked = false
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Defaults to the server's /data path. A URL can be passed to reach a stopped server or an
     * invalid address.
     */
    private fun run(url: String = server.url("/data").toString()): TextTask {
        val task = TextTask(url)
        task.start()
        runMainUntil { task.isFinished }
        return task
    }

    @Test
    fun responseReachesProcessResponseWithFullProgress() {
        server.enqueue(MockResponse().setBody("hello weather").setHeader("Content-Type", "text/plain"))
        val task = run()
        assertNull(task.error)
        assertEquals("hello weather", task.text)
        assertEquals("text/plain", task.contentType)
        // "hello weather" is 13 bytes, so units equal to totalUnits at 13 means progress covered
        // the whole body.
        assertEquals(13L, task.units)
        assertEquals(13L, task.totalUnits)
    }

    @Test
    fun httpStatusEndsInHttpErrorAndRetryLoadsAgain() {
        server.enqueue(MockResponse().setResponseCode(404))
        // The second response is queued for the retry below.
        server.enqueue(MockResponse().setBody("ok"))
        val task = run()
        assertEquals(404, (task.error as HttpError).code)
        // After retry the task finishes again, this time with the queued "ok" response and no
        // error.
        task.retry(true)
        runMainUntil { task.isFinished }
        assertNull(task.error)
        assertEquals("ok", task.text)
    }

    @Test
    fun refusedConnectionEndsByNetworkState() {
        val url = server.url("/").toString()
        // With the server shut down, the saved URL refuses connections.
        server.shutdown()
        // While a network is active, a refused connection ends as loadError. After the shadow
        // ConnectivityManager reports no active network, the same failure ends as noConnection.
        assertEquals("loadError", run(url).error!!.id)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("noConnection", run(url).error!!.id)
    }

    @Test
    fun connectionDroppedWhileReadingBodyEndsInError() {
        server.enqueue(MockResponse().setBody("hello weather").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        assertEquals("loadError", run().error!!.id)
    }

    @Test
    fun lockedInternetAccessSendsNothing() {
        InternetAccess.locked = true
        assertEquals("internetAccessLocked", run().error!!.id)
        // The request count of 0 shows that the lock stops the task before any request is sent.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun malformedUrlEndsInError() {
        assertEquals("error", run("not a url").error!!.id)
    }

    @Test
    fun cancelStopsRequestInFlight() {
        server.enqueue(MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS))
        val task = TextTask(server.url("/").toString())
        task.start()
        // takeRequest blocks until the request arrives, so cancel() runs while the 2 second header
        // delay holds the response back.
        server.takeRequest()
        task.cancel()
        Thread.sleep(100)
        runMainUntil { true }
        // A cancelled task counts as finished but has no error, and processResponse never ran.
        assertTrue(task.isFinished && task.isCancelled)
        assertNull(task.error)
        assertNull(task.text)
    }

    @Test
    fun taskProgressResponseBodyReportsEveryByte() {
        val task = ProgressTask()
        val seen = mutableListOf<Long>()
        val data = "x".repeat(20_000)
        // The lambda receives the running byte count, so its last value, 20,000, is the full body
        // length.
        val body = TaskProgressResponseBody(task, data.toResponseBody("text/plain".toMediaType())) { seen.add(it) }
        assertEquals(data, body.string())
        assertEquals(20_000L, seen.last())
        assertEquals(20_000L, task.units)
        assertEquals(20_000L, task.totalUnits)
    }
}
