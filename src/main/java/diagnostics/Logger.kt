package diagnostics

import app.Log

/**
 * Logs exceptions together with the values put since the last one.
 */
object Logger {
    private val values = LinkedHashMap<String, String?>()

    fun putValue(key: String, value: String?) {
        synchronized(values) { values[key] = value }
    }

    fun logException(t: Throwable) {
        // Copies and clears the values under one lock, so each value is logged with the next
        // exception only.
        val context = synchronized(values) { values.toMap().also { values.clear() } }
        Log.error("$t $context\n${t.stackTraceToString()}")
    }
}
