import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as the host would, until [done] holds; fails after ten seconds.
 */
fun runMainUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
