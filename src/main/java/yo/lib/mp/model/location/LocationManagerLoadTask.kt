/*
 * Rebuilds the location manager and LocationInfoCache from the options database in two stages.
 * doInit sets the cache's loading flag and adds a worker-thread DbLoadTask. That task reads the
 * "location" entry of the JSON map table and, under the ALL policy, parses every stored location
 * record. Its finish callback clears the manager and the cache, caches copies of the parsed infos,
 * and passes the JSON to the repository. Under the HOME policy it then adds a LocationInfoLoadTask
 * for the home id. doFinish lowers the loading flag and makes a started manager republish
 * everything, and doAfterFinish detaches the task from the manager.
 */
package yo.lib.mp.model.location

import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonObject
import app.Log
import app.Threads
import diagnostics.Logger
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonParser
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.WorkerTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationManagerLoadTask(val locationManager: LocationManager) : Task() {
    /**
     * ALL caches every stored location and lets the repository read with its flag set to true.
     * HOME skips the bulk read and loads only the home location's info afterwards.
     */
    var infoLoadPolicy = InfoLoadPolicy.ALL

    private fun addLocationInfos(locationMap: HashMap<String, LocationInfo>) {
        // Every cache write below assumes it is running on the main thread controller.
        Threads.mainThread().assertThread()

        // The source map belongs to DbLoadTask and is cleared in its doAfterFinish, so the entries
        // are copied into a map this method owns.
        val infoListMap = LinkedHashMap<String, LocationInfo>()
        for ((key, info) in locationMap) {
            infoListMap[key] = info.copy()
        }

        for ((key, info) in infoListMap) {
            info.threadController = Threads.mainThread()
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict) {
                // A district's city is looked up first in the cache and then among the loaded
                // copies. For example, take district "d1" with city "c1" that is not yet cached:
                // the copy of "c1" is cached and linked here. When the loop later reaches "c1",
                // getOrNull finds it and it is not put again.
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                var cityInfo = LocationInfoCache.getOrNull(cityId)
                if (cityInfo != null) {
                    cityInfo.threadController = Threads.mainThread()
                }
                if (cityInfo == null) {
                    // fall back to the city among the loaded copies
                    cityInfo = infoListMap[cityId]
                    if (cityInfo == null) {
                        Logger.putValue("id", key)
                        Logger.putValue("cityId", cityId)
                        Logger.logException(IllegalStateException("cityInfo missing"))
                        // A district without its city is skipped; the entries after it are
                        // still cached.
                        continue
                    }
                    LocationInfoCache.put(cityInfo)
                }
                info.cityInfo = cityInfo
            }
            // An info that is already cached is kept, so a city cached earlier on behalf of a
            // district is not replaced.
            if (LocationInfoCache.getOrNull(key) == null) {
                LocationInfoCache.put(info)
            }
        }
    }


    private fun onDbLoadFinish(e: TaskEvent) {
        val dbLoadTask = e.task as DbLoadTask
        // The manager and the cache are emptied before repopulating, so no locations from an
        // earlier load survive this one.
        locationManager.clear()
        LocationInfoCache.clear()
        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
            addLocationInfos(dbLoadTask.locationMap)
        }
        val json = dbLoadTask.json
        if (json != null) {
            // The second argument is true only under ALL, the same case in which the infos were
            // just cached.
            locationManager.repository.readJson(json, infoLoadPolicy == InfoLoadPolicy.ALL)
        }
        if (infoLoadPolicy == InfoLoadPolicy.HOME) {
            val homeId = locationManager.resolveHomeId()
            val isHomeChangePending = locationManager.delta?.home ?: false
            // The pending home change flag is cleared while the home info loads
            // and restored once loading finishes.
            Log.info("load home info, homeId=$homeId, isHomeChangePending=$isHomeChangePending")
            if (isHomeChangePending) {
                locationManager.delta?.home = false
            }
            val homeLoadTask = LocationInfoLoadTask(homeId)
            homeLoadTask.locationExpectedOnDisk = true
            // The home-change flag captured above is restored when the home load finishes,
            // whatever its outcome.
            homeLoadTask.setOnFinishCallbackFun {
                locationManager.delta?.home = isHomeChangePending
            }
            this.add(homeLoadTask)
        }
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        locationManager.loadTask = null
    }

    override fun doFinish(e: TaskEvent) {
        LocationInfoCache.loading = false
        if (locationManager.isStarted) {
            locationManager.requestDelta().setAll(true)
            locationManager.apply()
        }
    }

    override fun doInit() {
        // Stays true from here until doFinish, for the whole load including any home info task.
        LocationInfoCache.loading = true
        val dbLoadTask = DbLoadTask()
        dbLoadTask.infoLoadPolicy = infoLoadPolicy
        dbLoadTask.setOnFinishCallbackFun(::onDbLoadFinish)
        add(dbLoadTask)
    }

    class DbLoadTask : WorkerTask(Threads.workerThread()) {
        var json: JsonObject? = null
        val locationMap = HashMap<String, LocationInfo>()
        /**
         * Must be assigned before the task runs; doInit copies the parent's policy into it.
         */
        lateinit var infoLoadPolicy: InfoLoadPolicy

        override fun doAfterFinish() {
            super.doAfterFinish()
            json = null
            locationMap.clear()
        }

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.getDb()
            try {
                db.transaction {
                    afterRollback {
                        Logger.logException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                        // A rollback turns the load into an error finish; the exception itself is
                        // logged by the outer catch and not rethrown.
                        errorFinish(RsError("error", "Error"))
                    }
                    afterCommit {
                    }
                    try {
                        val locationJson = db.jsonMapQueries.get("location").executeAsOneOrNull()?.json
                        if (locationJson != null) {
                            // When there is no "location" row, `json` stays null and the
                            // repository is not asked to read.
                            json = JsonParser.parseObject(locationJson)
                        }

                        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
                            val list = db.locationQueries.selectAllLocations().executeAsList()
                            for (record in list) {
                                // Records whose JSON fails to parse are left out of the map
                                // without an error, and entries are keyed by the record's
                                // locationId.
                                val info = LocationInfo.parseJsonString(record.json)
                                if (info != null) {
                                    locationMap[record.locationId] = info
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.error(e.stackTraceToString())
                        throw e
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    enum class InfoLoadPolicy {
        ALL,
        HOME
    }
}
