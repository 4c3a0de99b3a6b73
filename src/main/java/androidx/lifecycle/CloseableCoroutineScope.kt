package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.io.Closeable
import kotlin.coroutines.CoroutineContext

/**
 * Internal implementation for a [CoroutineScope] tied to a [ViewModel]
 */
internal class CloseableCoroutineScope(
    override val coroutineContext: CoroutineContext
) : Closeable, CoroutineScope {
    /**
     * Cancelling the context cancels its Job, which stops every coroutine launched in this scope.
     */
    override fun close() = coroutineContext.cancel()
}
