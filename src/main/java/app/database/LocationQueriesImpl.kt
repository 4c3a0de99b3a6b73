/*
 * Reads and writes the location table, which holds one json string per locationId. There are two
 * reads. selectAllLocations is ordered by locationId and registered in getAllListeners. get is a
 * per-id query registered in locationListeners that binds its id each time it executes. Each write
 * runs a single statement and then notifies all three listener lists, so both kinds of read hear
 * of every change, whichever id it touched.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import db.Location
import db.LocationQueries

internal class LocationQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), LocationQueries {
  internal val locationQueryListeners: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Holds queries built by selectAllLocations.
   */
  internal val getAllListeners: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Holds GetLocationQuery instances, one per get call.
   */
  internal val locationListeners: MutableList<Query<*>> = copyOnWriteList()

  public override fun selectAllLocations(): Query<Location> = selectAllLocations { locationId: String, json: String ->
    Location(locationId, json)
  }

  public fun <T : Any> selectAllLocations(mapper: (locationId: String, json: String) ->
      T): Query<T> = Query(671383049, getAllListeners, driver, "Location.sq", "getAll",
      """
  |SELECT *
  |FROM location
  |ORDER BY locationId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public override fun deleteLocation(locationId: String) {
    driver.execute(585292105, """DELETE FROM location WHERE locationId = ?""", 1) {
          bindString(1, locationId)
        }
    // The three lists are joined with +, so one notification reaches every location query,
    // including get queries for other ids.
    notifyQueries(585292105) { database.locationQueries.locationListeners +
        database.locationQueries.getAllListeners + database.locationQueries.locationQueryListeners
        }
  }

  public override fun insertLocation(locationId: String, json: String) {
    // INSERT OR REPLACE is keyed on locationId: inserting id "a" twice leaves one row holding the
    // second json.
    driver.execute(736958039, """
        |INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)
        """.trimMargin(), 2) {
          bindString(1, locationId)
          bindString(2, json)
        }
    notifyQueries(736958039) { database.locationQueries.locationListeners +
        database.locationQueries.getAllListeners + database.locationQueries.locationQueryListeners
        }
  }

  public override fun get(locationId: String): Query<Location> = get(locationId) { locationId_: String, json: String ->
    Location(locationId_, json)
  }

  /**
   * The mapper reads locationId at position 0 and json at position 1; !! relies on both columns
   * being NOT NULL.
   */
  public fun <T : Any> get(locationId: String, mapper: (locationId: String, json: String) ->
      T): Query<T> = GetLocationQuery(locationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Query subclass so that the bound locationId travels with the query and is applied again on
   * every execution.
   */
  private inner class GetLocationQuery<out T : Any>(
    public val locationId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(locationListeners, mapper) {
    /**
     * Runs the statement again each time it is executed, binding this query's locationId, so
     * results include writes made after the Query was created.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(81334392, """SELECT * FROM location WHERE locationId = ?""", 1) {
          bindString(1, locationId)
        }

    public override fun toString(): String = "Location.sq:get"
  }
}
