package app.net

import app.Log

/**
 * Records each request the app makes in the log.
 */
object RequestMonitor {
    /**
     * A missing context is written as the text null.
     */
    fun onRequest(url: String, tag: String, context: String?, manual: Boolean) {
        Log.info("request url=$url, tag=$tag, context=$context, manual=$manual")
    }
}
