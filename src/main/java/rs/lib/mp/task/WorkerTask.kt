package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * A task whose work, doRun(), runs on [threadController]; with isAutoFinish it finishes when
 * doRun() returns.
 */
abstract class WorkerTask(private val threadController: ThreadController) : Task() {
    protected abstract fun doRun()

    override fun doStart() {
        threadController.post {
            // A task cancelled before the posted block runs skips doRun.
            if (isCancelled) return@post
            doRun()
            // With isAutoFinish off, doRun must finish the task itself.
            if (isAutoFinish) done()
        }
    }
}
