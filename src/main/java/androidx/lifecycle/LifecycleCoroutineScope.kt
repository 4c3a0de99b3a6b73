package androidx.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * [CoroutineScope] tied to this [Lifecycle].
 *
 * This scope is bound to
 * [Dispatchers.Main][kotlinx.coroutines.Dispatchers.Main]&nbsp;+&nbsp;[SupervisorJob]
 */
public val Lifecycle.coroutineScope: LifecycleCoroutineScope
    get() {
        // Retries until an existing scope is found or this thread's compareAndSet wins.
        while (true) {
            // Check if we have coroutine scope
            val existing = mInternalScopeRef.get() as LifecycleCoroutineScopeImpl?
            if (existing != null) {
                return existing
            }
            val newScope = LifecycleCoroutineScopeImpl(
                this,
                SupervisorJob() + Dispatchers.Main.immediate
            )
            // Only the winner registers; a scope that loses the race is discarded unregistered.
            if (mInternalScopeRef.compareAndSet(null, newScope)) {
                newScope.register()
                return newScope
            }
        }
    }
