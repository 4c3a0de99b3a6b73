package app.net

import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Source
import rs.lib.mp.task.ProgressTask

/**
 * Counts the bytes read from a response body and reports them, against the body's
 * contentLength(), to a task and a listener.
 */
class TaskProgressSource(
    source: Source,
    private val body: ResponseBody,
    private val task: ProgressTask?,
    private val listener: ((Long) -> Unit)? = null,
) : ForwardingSource(source) {
    private var bytesRead = 0L

    override fun read(sink: Buffer, byteCount: Long): Long {
        val read = super.read(sink, byteCount)
        // -1 marks the end of the body and is not added to the count.
        if (read != -1L) {
            bytesRead += read
            // contentLength() is -1 when the length is unknown, so totalUnits can be -1.
            task?.progress(bytesRead, body.contentLength())
            listener?.invoke(bytesRead)
        }
        return read
    }
}

typealias ProgressSource = TaskProgressSource
