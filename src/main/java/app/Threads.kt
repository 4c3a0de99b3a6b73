package app

import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

object Threads {
    fun mainThread(): ThreadController = ThreadManager.instance.getMainThread()
}
