/*
 * Downloads a URL with OkHttp and hands the response to a subclass, with network callbacks on
 * OkHttp threads and every task state change posted back to the main thread. load checks the
 * internet lock, builds the request with headers, and enqueues it. onResponse records headers and
 * content type and calls processResponse. It then completes taskGroup, which doInit adds to this
 * task. A network interceptor swaps each response body for a ProgressResponseBody, so reads by
 * processResponse go through ProgressSource with this task.
 */
package app.net

import app.Log
import app.Threads
import diagnostics.Logger
import i18n.Translator
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.Source
import okio.buffer
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.CompletableTask

abstract class HttpGetDataTask(url: String) : DataRequestTask(url) {
    /**
     * Kept so doCancel can cancel the in-flight request.
     */
    private var call: Call? = null
    private val client: OkHttpClient
    private val taskGroup = CompletableTask()
    protected abstract fun processResponse(response: Response)

    init {
        val builder = HttpClientFactory.createBuilder()
        // As a network interceptor it wraps the body of every network response; a missing body
        // raises IllegalStateException inside the call.
        builder.addNetworkInterceptor(Interceptor { chain: Interceptor.Chain ->
            val response = chain.proceed(chain.request())
            val body = response.body
            if (body == null) throw IllegalStateException("Required value was null.")
            response.newBuilder().body(ProgressResponseBody(this, body)).build()
        })
        client = builder.build()
    }

    /**
     * Delegates length and type to the real body and serves its bytes through ProgressSource.
     */
    private class ProgressResponseBody(
        private val host: HttpGetDataTask,
        private val body: ResponseBody
    ) :
        ResponseBody() {
        /**
         * Lazy, so repeated source() calls share one wrapped, buffered stream instead of wrapping
         * the body twice.
         */
        private val bufferedSourceLazy = lazy { wrapSource(body.source()).buffer() }

        /**
         * Wrap response body source stream with own one
         *
         * @param source Original source stream
         * @return Wrapped source stream
         */
        private fun wrapSource(source: Source): Source {
            return ProgressSource(source, this, host)
        }

        override fun contentLength(): Long {
            return body.contentLength()
        }

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun source(): BufferedSource {
            return bufferedSourceLazy.value
        }
    }

    override fun doInit() {
        super.doInit()
        add(taskGroup)
    }

    /**
     * OkHttp reports a cancelled call as an IOException, so failures after cancellation are
     * dropped rather than turned into errors.
     */
    private fun onIoError(e: IOException) {
        if (isCancelled) {
            return
        }
        // Chooses between a "noConnection" error and a general "loadError" based on current
        // connectivity.
        if (!NetworkStatus.isConnected()) {
            errorFinish(RsError("noConnection", Translator.translate("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", Translator.translate("Update error"), e.message))
        }
    }

    private fun load(manual: Boolean) {
        // Must be called on the main thread.
        Threads.mainThread().assertThread()
        RequestMonitor.onRequest(url, this.getRequestTag(), this.getRequestContext(), manual)
        // When access is locked the task fails at once and no request is sent.
        if (InternetAccess.isLocked()) {
            val error = RsError("internetAccessLocked", "Update error")
            error.setTag("InternetAccessLocked")
            errorFinish(error)
            return
        }

        // Request.Builder.url throws IllegalArgumentException for a malformed URL; the URL is
        // logged and the task fails.
        val request = try {
            val builder = Request.Builder().url(url)
            for (entry in headers.entries) {
                builder.addHeader(entry.key, entry.value)
            }
            builder.build()
        } catch (e: IllegalArgumentException) {
            Logger.putValue("url", url)
            Logger.logException(e)
            errorFinish(RsError(e, e.message))
            return
        }

        val call = client.newCall(request)
        this.call = call

        // Both callbacks run on an OkHttp thread, so each outcome is posted to the main thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Threads.mainThread().post { onIoError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after processing, even on the early returns.
                response.use {
                    // Any non-2xx status becomes an HttpError carrying the code and message.
                    if (!response.isSuccessful) {
                        val e = HttpError(response.code,  Translator.translate("Update error"), response.message)
                        Threads.mainThread().post { errorFinish(e) }
                        return
                    }
                    // A header name that appears more than once keeps only its last value.
                    val headers = LinkedHashMap<String, String>()
                    for (p in response.headers) {
                        headers.put(p.first, p.second)
                    }
                    this@HttpGetDataTask.setResponseHeaders(headers)
                    val body = response.body
                    val contentType = body?.contentType()?.toString()
                    this@HttpGetDataTask.setContentType(contentType)
                    // processResponse runs on the OkHttp thread; only IOException is caught here.
                    try {
                        processResponse(response)
                    } catch (e: IOException) {
                        Threads.mainThread().post { onIoError(e) }
                        return
                    }
                    // taskGroup is completed only after processing, and not at all if the task was
                    // cancelled meanwhile.
                    Threads.mainThread().post {
                        if (isCancelled) return@post
                        // Finish the task when processing completed
                        taskGroup.done()
                    }
                }
            }
        })
    }

    /**
     * Cancelling the call leads to onFailure, which onIoError ignores because isCancelled is set.
     */
    override fun doCancel() {
        Threads.mainThread().assertThread()
        this.call?.cancel()
    }

    /**
     * A retry issues a completely new request through load.
     */
    override fun doRetry(manual: Boolean) {
        Log.info("AndroidHttpGetDataTask.doRetry(), url=" + url)
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }
}
