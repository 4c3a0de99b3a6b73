package yo.lib.mp.model.location

import f7.j_2
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.task.h0_2
import rs.lib.mp.task.m_2
import rs.lib.mp.task.s_2
import v5.a_2
import v5.p_2
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Rebuilds the location manager and LocationInfoCache from the database. Under HOME it loads only
 * the manager json and then the home location's info.
 */
class LocationManagerLoadTask(val locationManager: LocationManager) : m_2() {
    var infoLoadPolicy = InfoLoadPolicy.ALL

    private fun addLocationInfos(locationMap: HashMap<String, LocationInfo>) {
        // Every cache write below assumes it is running on the a_2.k() controller.
        a_2.k().a()

        val infoListMap = LinkedHashMap<String, LocationInfo>()
        for ((key, info) in locationMap) {
            // Works on copies, so changing threadController and cityInfo below does not touch the
            // maps owned by DbLoadTask, which are cleared in its doAfterFinish.
            infoListMap[key] = info.copy()
        }

        val left = 0
        val right = infoListMap.size
        val list = infoListMap.entries.toList()
        for (i in left until right) {
            val entry = list[i]
            val key = entry.key
            val info = entry.value
            info.threadController = a_2.k()
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict) {
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                var cityInfo = LocationInfoCache.getOrNull(cityId)
                if (cityInfo != null) {
                    cityInfo.threadController = a_2.k()
                }
                if (cityInfo == null) {
                    // fall back to the city among the loaded copies
                    cityInfo = infoListMap[cityId]
                    if (cityInfo == null) {
                        j_2.w("id", key)
                        j_2.w("cityId", cityId)
                        val t: Throwable = IllegalStateException("cityInfo missing")
                        j_2.k(t)
                        // One district without its city stops the whole pass. Entries after it in
                        // the map are not cached.
                        return
                    }
                    LocationInfoCache.put(cityInfo)
                }
                info.cityInfo = cityInfo
            }
            // An info already in the cache wins over the loaded copy.
            if (LocationInfoCache.getOrNull(key) == null) {
                LocationInfoCache.put(info)
            }
        }
    }


    private fun onDbLoadFinish(e: h0_2) {
        val dbLoadTask = e.i() as DbLoadTask
        // Clearing the manager and the cache before refilling them means nothing from an earlier
        // load survives.
        locationManager.clear()
        LocationInfoCache.clear()
        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
            addLocationInfos(dbLoadTask.locationMap)
        }
        val json = dbLoadTask.json
        if (json != null) {
            // The second argument tells the repository whether every info was loaded, which is
            // true only under ALL.
            locationManager.repository.readJson(json, infoLoadPolicy == InfoLoadPolicy.ALL)
        }
        if (infoLoadPolicy == InfoLoadPolicy.HOME) {
            val homeId = locationManager.resolveHomeId()
            val isHomeChangePending = locationManager.delta?.home ?: false
            // The pending home change flag is cleared while the home info loads
            // and restored once loading finishes.
            p_2.i("load home info, homeId=$homeId, isHomeChangePending=$isHomeChangePending")
            if (isHomeChangePending) {
                locationManager.delta?.home = false
            }
            val homeLoadTask = LocationInfoLoadTask(homeId)
            homeLoadTask.locationExpectedOnDisk = true
            homeLoadTask.setOnFinishCallbackFun {
                // Restores the home flag saved before loading, whether the home load succeeded or
                // not.
                locationManager.delta?.home = isHomeChangePending
            }
            this.add(homeLoadTask)
        }
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        locationManager.loadTask = null
    }

    override fun doFinish(e: h0_2) {
        // The cache is marked as loading from doInit until here, which covers the database read
        // and any follow-up home load.
        LocationInfoCache.loading = false
        if (locationManager.isStarted) {
            locationManager.requestDelta().setAll(true)
            locationManager.apply()
        }
    }

    override fun doInit() {
        LocationInfoCache.loading = true
        val dbLoadTask = DbLoadTask()
        dbLoadTask.infoLoadPolicy = infoLoadPolicy
        dbLoadTask.setOnFinishCallbackFun(::onDbLoadFinish)
        add(dbLoadTask)
    }

    class DbLoadTask : s_2(a_2.i()) {
        var json: JsonObject? = null
        val locationMap = HashMap<String, LocationInfo>()
        /**
         * Must be set before the task runs. doInit copies it from the parent task.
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
                db.a {
                    a {
                        j_2.k(java.lang.IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                        // A failed transaction finishes this task with an error. onDbLoadFinish is
                        // still called as its finish callback.
                        errorFinish(RsError("error", "Error"))
                    }
                    b {
                    }
                    try {
                        val locationJson = db.g().get("location").c()?.a()
                        if (locationJson != null) {
                            json = rs.lib.mp.json.m_2.C(locationJson)
                        }

                        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
                            val list = db.f().a().b()
                            for (record in list) {
                                val info = LocationInfo.parseJsonString(record.a())
                                // Records whose json cannot be parsed are skipped and do not stop
                                // the load.
                                if (info != null) {
                                    locationMap[record.b()] = info
                                }
                            }
                        }
                    } catch (e: Exception) {
                        p_2.l(e.stackTraceToString())
                        throw e
                    }
                }
            } catch (e: Exception) {
                j_2.k(e)
            }
        }
    }

    enum class InfoLoadPolicy {
        ALL,
        HOME
    }
}
