/*
 * Writes reports to app.Log as errors, prefixed with "report: ".
 */
package reporting

import app.Log

object Reporter {
    fun report(message: String) {
        Log.error("report: $message")
    }
}
