package androidx.work.impl

import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.generationalId

/**
 * Stores one [StartStopToken] per generational work id, guarded by a lock.
 */
internal class StartStopTokens {
    private val lock: Any = Any()
    /**
     * Keyed by id and generation, so two generations of one work spec hold separate tokens. It is
     * read and written only under lock.
     */
    private val runs: MutableMap<WorkGenerationalId, StartStopToken> = mutableMapOf()

    /**
     * Returns whether this registry has already stored a [StartStopToken] for this [id].
     */
    operator fun contains(id: WorkGenerationalId): Boolean {
        synchronized(lock) { return runs.containsKey(id) }
    }

    /**
     * Removes and returns a [StartStopToken] stored for a given [id].
     */
    fun remove(id: WorkGenerationalId): StartStopToken? {
        // Returns null when no token is stored for this id.
        synchronized(lock) { return runs.remove(id) }
    }

    /**
     * Removes and returns all current [StartStopToken] for a given [workSpecId].
     */
    fun remove(workSpecId: String): List<StartStopToken> {
        synchronized(lock) {
            // Matches every generation of this work spec id. filterKeys returns a copy, so
            // removing from runs inside the loop does not disturb the iteration.
            val result = runs.filterKeys { it.workSpecId == workSpecId }
            for (key in result.keys) {
                runs.remove(key)
            }
            // Returns an empty list when no generation of workSpecId is stored.
            return result.values.toList()
        }
    }

    /**
     * Returns an existing [StartStopToken] for this [id] or stores a new one.
     */
    fun tokenFor(id: WorkGenerationalId): StartStopToken {
        // getOrPut under the lock makes check-and-create atomic, so repeated calls for one id
        // return the same token.
        synchronized(lock) { return runs.getOrPut(id) { StartStopToken(id) } }
    }

    /**
     * Returns an existing [StartStopToken] for this [spec] or stores a new one.
     */
    fun tokenFor(spec: WorkSpec): StartStopToken {
        // Both overloads share one map entry per generational id.
        return tokenFor(spec.generationalId())
    }
}
