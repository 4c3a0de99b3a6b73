package app.net

import rs.lib.mp.task.ProgressTask

/**
 * A task that requests the data at [url]; its progress counts the bytes downloaded.
 */
abstract class DataRequestTask(val url: String) : ProgressTask() {
    /**
     * Sent with the request.
     */
    val headers = LinkedHashMap<String, String>()

    /**
     * Whether the user asked for this request.
     */
    var manual = false

    val responseHeaders = LinkedHashMap<String, String>()

    var contentType: String? = null
        private set

    /**
     * Uses the runtime class, so each subclass gets its own tag unless it overrides this.
     */
    open fun getRequestTag(): String = this::class.java.simpleName

    open fun getRequestContext(): String? = null

    /**
     * Replaces the whole map instead of merging into it.
     */
    fun setResponseHeaders(map: Map<String, String>) {
        responseHeaders.clear()
        responseHeaders.putAll(map)
    }

    fun setContentType(text: String?) {
        contentType = text
    }
}
