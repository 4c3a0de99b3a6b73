/*
 * ResponseBody wrapper that passes through the wrapped body's length and type. Its bytes are read
 * through a TaskProgressSource built with the optional task and the optional listener of Long
 * values.
 */
package app.net

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.Source
import okio.buffer
import rs.lib.mp.task.ProgressTask

class TaskProgressResponseBody(
    private val task: ProgressTask?,
    private val body: ResponseBody,
    private val listener: ((Long) -> Unit)? = null,
) : ResponseBody() {
    /**
     * Lazy, so the source is wrapped and buffered once and every source() call returns that same
     * stream.
     */
    private val sourceLazy = lazy { wrapSource(body.source()).buffer() }
    /**
     * Wrap response body source stream with own one
     *
     * @param source Original source stream
     * @return Wrapped source stream
     */
    private fun wrapSource(source: Source): Source {
        return TaskProgressSource(source, this, task, listener)
    }

    override fun contentLength(): Long {
        return body.contentLength()
    }

    override fun contentType(): MediaType? {
        return body.contentType()
    }

    override fun source(): BufferedSource {
        return sourceLazy.value
    }
}
