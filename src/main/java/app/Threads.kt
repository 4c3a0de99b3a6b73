/*
 * Provides the main thread's controller and one worker thread. The worker is a HandlerThread that
 * starts lazily, the first time workerThread() is called.
 */
package app

import android.os.HandlerThread
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

object Threads {
    private val worker by lazy { ThreadController(HandlerThread("worker").apply { start() }.looper) }

    fun mainThread(): ThreadController = ThreadManager.instance.getMainThread()

    /**
     * The worker thread that database work runs on.
     */
    fun workerThread(): ThreadController = worker
}
