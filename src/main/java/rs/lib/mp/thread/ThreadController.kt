package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the one thread that owns [looper].
 */
class ThreadController(private val looper: Looper) {
    /**
     * The handler lets any thread post work to looper's thread.
     */
    private val handler = Handler(looper)
    private val timerQueue = TimerQueue()

    /**
     * Compares loopers, so two controllers built on one looper agree.
     */
    fun isThisThread(): Boolean = Looper.myLooper() == looper

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun assertThread() {
        check(isThisThread()) { "Called on ${Thread.currentThread().name}, expected ${looper.thread.name}" }
    }

    fun getTimerQueue(): TimerQueue = timerQueue
}

/**
 * Work scheduled on a thread controller by time; [tick] runs the work that is due.
 */
class TimerQueue {
    private val items = mutableListOf<Pair<Long, () -> Unit>>()

    fun schedule(delayMs: Long, block: () -> Unit) {
        // The due time is in absolute wall-clock milliseconds. For example, a 500 ms delay
        // scheduled at 1000 is due at 1500.
        items.add(System.currentTimeMillis() + delayMs to block)
    }

    fun tick() {
        val now = System.currentTimeMillis()
        // Due work is removed before it runs, so a block that schedules again waits for a later
        // tick.
        val due = items.filter { it.first <= now }
        items.removeAll(due)
        due.forEach { it.second() }
    }
}

class ThreadManager {
    /**
     * Created on first use, from the process's main looper.
     */
    private val main by lazy { ThreadController(Looper.getMainLooper()) }

    fun getMainThread(): ThreadController = main

    /**
     * The controller of the calling thread, which must have a looper.
     */
    fun getCurrentThread(): ThreadController =
        if (main.isThisThread()) main else ThreadController(Looper.myLooper()!!)

    companion object {
        val instance = ThreadManager()
    }
}
