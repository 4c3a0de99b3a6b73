/*
 * Holds the app's location state. start() creates a LocationManagerLoadTask, keeps it in loadTask
 * and starts it, while LocationRepository keeps the saved home id and whether all infos were
 * loaded. Changes collect in one shared LocationManagerDelta that requestDelta() creates on first
 * use. apply() takes that delta, clears the field and hands it to every listener, so callers
 * request the delta, set its flags and then call apply().
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The app's locations. start() loads them from the options database; changes gather in a delta
 * that apply() hands to the listeners.
 */
class LocationManager {
    var isStarted = false
        private set
    var loadTask: LocationManagerLoadTask? = null
    val repository = LocationRepository()
    var delta: LocationManagerDelta? = null
        private set
    val listeners = mutableListOf<(LocationManagerDelta) -> Unit>()

    fun start() {
        isStarted = true
        val task = LocationManagerLoadTask(this)
        loadTask = task
        task.start()
    }

    fun resolveHomeId(): String = repository.homeId ?: ""

    fun clear() {
        repository.clear()
    }

    /**
     * Repeated calls before apply() return the same delta, so flags set by several callers end up
     * in one object.
     */
    fun requestDelta(): LocationManagerDelta = delta ?: LocationManagerDelta().also { delta = it }

    fun apply() {
        val delta = delta ?: return
        // The field is cleared before the listeners run. A listener that calls requestDelta()
        // therefore starts a new delta, which is delivered on the next apply() and not in this
        // one.
        this.delta = null
        listeners.forEach { it(delta) }
    }
}

class LocationManagerDelta {
    var home = false
    var all = false
        private set

    fun setAll(all: Boolean) {
        this.all = all
    }
}

/**
 * The manager's saved properties, json_map id "location": {"home": "<location id>"}.
 */
class LocationRepository {
    var homeId: String? = null
        private set
    var allInfosLoaded = false
        private set

    fun readJson(json: JsonObject, allInfosLoaded: Boolean) {
        homeId = LocationId.normalizeIdOrNull((json["home"] as? JsonPrimitive)?.contentOrNull)
        this.allInfosLoaded = allInfosLoaded
    }

    fun clear() {
        homeId = null
        allInfosLoaded = false
    }
}
