/*
 * Sends messages to the java.util.logging logger named "app" at INFO or SEVERE level.
 */
package app

import java.util.logging.Logger

object Log {
    private val logger = Logger.getLogger("app")

    fun info(message: String) {
        logger.info(message)
    }

    fun error(message: String) {
        logger.severe(message)
    }
}
