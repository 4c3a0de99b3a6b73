/*
 * Reads one location's JSON record from the options database on the worker thread and, when that
 * record is a district, also reads and links its city record. doRun runs a DbTransaction
 * synchronously, then either finishes with its error or posts the cache writes to the main thread
 * controller. The task finishes only from inside that posted block, so `info` is set there before
 * done(). On finish, a started location manager is asked to republish all of its state.
 */
package yo.lib.mp.model.location

import app.Log
import app.Threads
import diagnostics.Logger
import rs.lib.mp.RsError
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WorkerTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Loads one location's record, and for a district also its city, from the options database. Found
 * infos go into LocationInfoCache on the main thread controller before the task completes.
 */
class LocationInfoDbLoadTask(val id: String) : WorkerTask(Threads.workerThread()) {
    /**
     * Filled only on the main thread controller just before done(), and reset to null in
     * doAfterFinish, so it can be read only while the task is finishing.
     */
    var info: LocationInfo? = null

    init {
        // doRun returning does not finish the task, so every path through doRun has to call done()
        // or errorFinish() itself.
        isAutoFinish = false
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        info = null
    }

    override fun doFinish(e: TaskEvent) {
        val locationManager = YoModel.locationManager
        if (locationManager.isStarted) {
            // Every part of the delta is marked changed before apply(), because the newly cached
            // info can affect anything the manager exposes.
            locationManager.requestDelta().setAll(true)
            locationManager.apply()
        }
    }

    override fun doRetry(isFirst: Boolean) {
        super.doRetry(isFirst)
    }

    override fun doRun() {
        try {
            val task = DbTransaction(id)
            task.run()
            // A cancelled task stops here without calling done() or errorFinish().
            if (isCancelled) return
            task.error?.let {
                errorFinish(it)
                return
            }
            val info = task.info
            // A missing record is not an error: the task finishes normally with `info` left null.
            if (info == null) {
                done()
                return
            }
            // Cache writes and the final done() are handed to the main thread controller instead of
            // running on this thread. The city is put first, so the district's cityInfo is already
            // cached when the district is.
            Threads.mainThread().post {
                task.cityInfo?.let {
                    LocationInfoCache.put(it)
                }
                LocationInfoCache.put(info)
                this.info = info
                done()
            }
        } catch (e: Exception) {
            Log.error(e.stackTraceToString())
            throw e
        }
    }

    /**
     * Runs in the caller's thread and reports through its three fields rather than by throwing,
     * because the outer catch logs and swallows exceptions.
     */
    class DbTransaction(val id: String) : Runnable {

        var error: RsError? = null
        var cityInfo: LocationInfo? = null
        var info: LocationInfo? = null
        override fun run() {
            val db = MpOptionsDatabaseAccess.getDb()
            try {
                db.transaction {
                    // A rollback sets `error`, so doRun finishes with an error even though the
                    // exception was already swallowed.
                    afterRollback {
                        Logger.logException(IllegalStateException("jsonMap transaction error, LocationInfo was not loaded, id=$id."))
                        error = RsError("error", "Error")
                    }
                    afterCommit {
                    }
                    try {
                        val locationRecord = db.locationQueries.get(id).executeAsOneOrNull()
                        val string = locationRecord?.json
                        if (string == null) return@transaction
                        info = LocationInfo.parseJsonString(string)
                        val info1 = info
                        if (info1 == null) {
                            error = RsError("error", "Parse location json error")
                            return@transaction
                        }
                        if (!info1.serverInfo.isDistrict) return@transaction
                        // A district's city id is normalized before lookup, and a district whose
                        // city row is absent yields an error, not a partial result.
                        val cityId = LocationId.normalizeId(info1.serverInfo.requireCityId())
                        val cityRecord = db.locationQueries.get(cityId).executeAsOneOrNull()
                        if (cityRecord == null) {
                            error = RsError("city not found for " + cityId)
                            return@transaction
                        } else {
                            val cityInfo1 = LocationInfo.parseJsonString(cityRecord.json)
                            info1.cityInfo = cityInfo1
                            cityInfo = cityInfo1
                            if (cityInfo1 == null) {
                                error = RsError("error", "Parse json error")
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
}
