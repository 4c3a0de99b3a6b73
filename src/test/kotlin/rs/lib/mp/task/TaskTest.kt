/*
 * Checks Task's finishing rules: a task finishes at most once, a parent finishes after its
 * children, cancel() stops a later done(), and an error reaches the finish callback. It also
 * checks that a WorkerTask runs off the main thread but reports its finish on it. counted()
 * records every finish, in order, into finishes.
 */
package rs.lib.mp.task

import android.os.Looper
import app.Threads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import rs.lib.mp.RsError
import runMainUntil

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TaskTest {
    private val finishes = mutableListOf<Task>()

    private fun <T : Task> T.counted(): T = apply { setOnFinishCallbackFun { finishes.add(it.task) } }

    @Test
    fun taskFinishesOnceAndParentAfterItsChildren() {
        val parent = Task().counted()
        val child = CompletableTask().counted()
        parent.add(child)
        parent.start()
        // The parent waits for its unfinished child.
        assertFalse(parent.isFinished)
        child.done()
        // The second done() and the late errorFinish are ignored: the child finishes once, and its
        // error stays null.
        child.done()
        child.errorFinish(RsError("late"))
        // The child's finish is recorded first, then the parent's.
        assertEquals(listOf(child, parent), finishes)
        assertNull(child.error)
    }

    @Test
    fun errorFinishReachesTheCallbackWithItsError() {
        val task = CompletableTask()
        var seen: RsError? = null
        task.setOnFinishCallbackFun { seen = it.task.error }
        task.start()
        val error = RsError("loadError", "Update error")
        task.errorFinish(error)
        assertSame(error, seen)
    }

    @Test
    fun cancelledTaskDoesNotFinishAsDone() {
        val task = CompletableTask().counted()
        task.start()
        task.cancel()
        // done() after cancel() adds no second finish, so the list holds the task once.
        task.done()
        assertEquals(listOf<Task>(task), finishes)
        assertTrue(task.isCancelled)
        assertNull(task.error)
    }

    @Test
    fun workerTaskFinishIsHandledOnTheStartingThread() {
        var runThread: Thread? = null
        var finishThread: Thread? = null
        val task = object : WorkerTask(Threads.workerThread()) {
            override fun doRun() {
                runThread = Thread.currentThread()
            }
        }
        task.setOnFinishCallbackFun { finishThread = Thread.currentThread() }
        task.start()
        // The finish is handled on the main looper, so the looper must run before the callback
        // fires.
        runMainUntil { task.isFinished }
        assertNotEquals(Looper.getMainLooper().thread, runThread)
        // doRun ran on another thread, while the finish callback ran on the main thread that
        // started the task.
        assertEquals(Looper.getMainLooper().thread, finishThread)
    }
}
