package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

/**
 * A task's life cycle. start() runs doInit() and doStart(); done(), errorFinish() or cancel() then
 * finish it, once. A task with children finishes when all of them have, unless isAutoFinish is off.
 * The finish, its callback and the parent's handling of it run on the thread that started the
 * task, wherever done() or errorFinish() is called.
 */
open class Task {
    private val children = mutableListOf<Task>()
    private var parent: Task? = null
    private var thread: ThreadController? = null
    private var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

    var isStarted = false
        private set
    @Volatile
    var isFinished = false
        private set
    @Volatile
    var isCancelled = false
        private set
    var error: RsError? = null
        private set
    var isAutoFinish = true

    fun start() {
        // Records the calling thread so finish() can be posted back to it; that thread must have a
        // looper.
        thread = ThreadManager.instance.getCurrentThread()
        isStarted = true
        // Children start before this task's own doInit and doStart.
        children.forEach { it.start() }
        doInit()
        doStart()
    }

    /**
     * Adds a child; a child added to a started task starts at once.
     */
    fun add(child: Task) {
        children.add(child)
        child.parent = this
        if (isStarted) child.start()
    }

    fun setOnFinishCallbackFun(callback: ((TaskEvent) -> Unit)?) {
        onFinishCallbackFun = callback
    }

    fun done() {
        finish(null)
    }

    fun errorFinish(e: RsError) {
        finish(e)
    }

    fun cancel() {
        // A task that is finished or already cancelled ignores cancel.
        if (isFinished || isCancelled) return
        isCancelled = true
        doCancel()
        children.forEach { it.cancel() }
        // A cancelled task finishes with no error.
        finish(null)
    }

    /**
     * Runs a task that ended in an error again.
     */
    fun retry(manual: Boolean) {
        // Only a task that ended in an error can be retried. It becomes unfinished, and doRetry
        // restarts the work.
        if (error == null) return
        error = null
        isFinished = false
        doRetry(manual)
    }

    private fun finish(e: RsError?) {
        val thread = thread ?: ThreadManager.instance.getMainThread()
        // When called off the task's thread, the finish is posted and runs there later.
        if (!thread.isThisThread()) {
            thread.post { finish(e) }
            return
        }
        // Checked after the thread hop, so only the first of several finishes takes effect.
        if (isFinished) return
        isFinished = true
        error = e
        val event = TaskEvent(this)
        doFinish(event)
        onFinishCallbackFun?.invoke(event)
        // The parent hears of the finish after this task's own callback has run.
        parent?.onChildFinish()
        doAfterFinish()
    }

    private fun onChildFinish() {
        // With isAutoFinish off, the parent finishes only when done() is called on it.
        if (isAutoFinish && !isFinished && children.all { it.isFinished }) done()
    }

    protected open fun doInit() {}

    protected open fun doStart() {}

    protected open fun doFinish(e: TaskEvent) {}

    protected open fun doAfterFinish() {}

    protected open fun doCancel() {}

    protected open fun doRetry(manual: Boolean) {}
}

/**
 * The event a task finishes with.
 */
class TaskEvent(val task: Task)
