package yo.lib.mp.model.location

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController

/**
 * A location as the location table keeps it: {"id": "...", "name": "...", "cityId": "..."}, where
 * cityId is there only for a district and names its city.
 */
data class LocationInfo(val id: String, val serverInfo: ServerLocationInfo) {
    var cityInfo: LocationInfo? = null
    var threadController: ThreadController? = null

    companion object {
        /**
         * Null when the text is not JSON, not an object, or has no "id" primitive.
         */
        fun parseJsonString(text: String): LocationInfo? {
            val json = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (e: SerializationException) {
                null
            } ?: return null
            // Any primitive gives its content, so a numeric 1 reads as "1"; a JSON null reads as
            // null.
            fun string(key: String) = (json[key] as? JsonPrimitive)?.contentOrNull
            val id = string("id") ?: return null
            // The id is trimmed, so " 1 " and "1" name the same cache entry.
            return LocationInfo(LocationId.normalizeId(id), ServerLocationInfo(string("name"), string("cityId")))
        }
    }
}

data class ServerLocationInfo(val name: String?, val cityId: String?) {
    val isDistrict: Boolean
        get() = cityId != null

    fun requireCityId(): String = cityId ?: throw IllegalStateException("cityId missing")
}

object LocationId {
    fun normalizeId(id: String): String = id.trim()

    /**
     * A null id stays null rather than being trimmed.
     */
    fun normalizeIdOrNull(id: String?): String? = id?.let { normalizeId(it) }
}

/**
 * The loaded location infos by id, used on the main thread.
 */
object LocationInfoCache {
    /**
     * Not synchronized; the class note keeps its use to the main thread.
     */
    private val infos = HashMap<String, LocationInfo>()

    @Volatile
    var loading = false

    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    /**
     * The id is trimmed before lookup, while put() keys by info.id as given.
     */
    fun getOrNull(id: String?): LocationInfo? = id?.let { infos[LocationId.normalizeId(it)] }

    fun clear() {
        infos.clear()
    }
}

/**
 * Gives the info of location [id]: from LocationInfoCache, or, when it is expected on disk, from
 * the options database.
 */
class LocationInfoLoadTask(val id: String) : Task() {
    var locationExpectedOnDisk = false
    var info: LocationInfo? = null
        private set

    override fun doStart() {
        info = LocationInfoCache.getOrNull(id)
        // Finishes at once on a cache hit, or with info still null when the location is not
        // expected on disk.
        if (info != null || !locationExpectedOnDisk) {
            done()
            return
        }
        val dbTask = LocationInfoDbLoadTask(id)
        // info is taken from the database task only when that task finishes.
        dbTask.setOnFinishCallbackFun { info = dbTask.info }
        add(dbTask)
    }
}
