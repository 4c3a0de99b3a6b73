package app.net

/**
 * While locked, no request goes out.
 */
object InternetAccess {
    /**
     * Volatile, so a lock set on one thread is seen by a request checking on another.
     */
    @Volatile
    var locked = false

    fun isLocked(): Boolean = locked
}
