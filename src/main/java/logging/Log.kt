/*
 * Forwards messages to app.Log at info level.
 */
package logging

object Log {
    fun write(message: String) {
        app.Log.info(message)
    }
}
