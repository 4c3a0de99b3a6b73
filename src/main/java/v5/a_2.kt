package v5

import android.os.HandlerThread
import rs.lib.mp.thread.ThreadController

/**
 * The worker thread that database work runs on.
 */
object a_2 {
    private val worker by lazy { ThreadController(HandlerThread("worker").apply { start() }.looper) }

    fun i(): ThreadController = worker
}
