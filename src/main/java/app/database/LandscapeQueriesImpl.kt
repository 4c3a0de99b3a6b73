/*
 * Implements the landscape table's queries over a SQLDelight driver. getAll() delegates to
 * getAllMapped(), which reads each cursor row by column index and hands the values to a mapper.
 * insert() and delete() run their statements and then notify the query lists held by
 * database.landscapeQueries, so live getAll() queries see the change. Each statement carries a
 * fixed integer identifier, which the driver can use to cache its prepared statement and which
 * notification reuses.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import db.Landscape
import db.LandscapeQueries

internal class LandscapeQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), LandscapeQueries {
  /**
   * Queries in this list are notified together with getAllQueries after every insert and delete.
   */
  private val otherQueries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * getAllMapped() passes this list to each Query it creates, so writes can notify those queries.
   */
  private val getAllQueries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Maps the 18 columns one to one onto a Landscape, in table order.
   */
  public override fun getAll(): Query<Landscape> = getAllMapped { landscape_id, is_new, is_notified,
      like_status, is_reload_pending, timestamp, portrait_info, landscape_info,
      files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending,
      trial_timestamp, server_json, views_json, custom_json, is_rewarded_trial, open_counter,
      server_version_check_timestamp ->
    Landscape(
      landscape_id,
      is_new,
      is_notified,
      like_status,
      is_reload_pending,
      timestamp,
      portrait_info,
      landscape_info,
      files_expiration_gmt,
      trial_days_counter,
      is_trial_day_notification_pending,
      trial_timestamp,
      server_json,
      views_json,
      custom_json,
      is_rewarded_trial,
      open_counter,
      server_version_check_timestamp
    )
  }

  /**
   * An id that matches no row deletes nothing, but listeners are still notified.
   */
  public override fun delete(landscape_id: String): Unit {
    driver.execute(-468643783,
        """DELETE FROM landscape WHERE landscape_id = ?""", 1) {
          bindString(1, landscape_id)
        }
    // Runs after the delete with the same identifier and hands over both query lists of
    // database.landscapeQueries.
    notifyQueries(-468643783) { database.landscapeQueries.getAllQueries + database.landscapeQueries.otherQueries }
  }

  /**
   * OR REPLACE means a row that breaks a uniqueness constraint replaces the old row instead of
   * failing.
   */
  public override fun insert(
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long,
  ): Unit {
    // The final 18 is the number of placeholders and must match the binds below.
    driver.execute(-316977849,
        """
        |INSERT OR REPLACE INTO landscape(
        |    landscape_id,
        |    is_new,
        |    is_notified,
        |    like_status,
        |    is_reload_pending,
        |    timestamp,
        |    portrait_info,
        |    landscape_info,
        |    files_expiration_gmt,
        |    trial_days_counter,
        |    is_trial_day_notification_pending,
        |    trial_timestamp,
        |    server_json,
        |    views_json,
        |    custom_json,
        |    is_rewarded_trial,
        |    open_counter,
        |    server_version_check_timestamp
        |) VALUES(
        |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?
        |)
        """.trimMargin(), 18) {
          // Bind indexes start at 1 and follow the column list; a null value binds SQL NULL.
          bindString(1, landscape_id)
          bindLong(2, is_new)
          bindLong(3, is_notified)
          bindLong(4, like_status)
          bindLong(5, is_reload_pending)
          bindLong(6, timestamp)
          bindString(7, portrait_info)
          bindString(8, landscape_info)
          bindLong(9, files_expiration_gmt)
          bindLong(10, trial_days_counter)
          bindLong(11, is_trial_day_notification_pending)
          bindLong(12, trial_timestamp)
          bindString(13, server_json)
          bindString(14, views_json)
          bindString(15, custom_json)
          bindLong(16, is_rewarded_trial)
          bindLong(17, open_counter)
          bindLong(18, server_version_check_timestamp)
        }
    // Notifies with the insert's own identifier, only after the insert has run.
    notifyQueries(-316977849) { database.landscapeQueries.getAllQueries + database.landscapeQueries.otherQueries }
  }

  /**
   * Reads columns 0 to 17 by index, so SELECT * relies on the table's column order matching the
   * mapper's parameters. Columns the mapper takes as non-null are asserted with !!, so a NULL
   * stored in one of them throws while mapping. Results come ordered by landscape_id.
   */
  public fun <T : Any> getAllMapped(mapper: (
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long,
  ) -> T): Query<T> = Query(-382552839, getAllQueries, driver,
      "Landscape.sq", "getAll",
      "SELECT *\nFROM landscape\nORDER BY landscape_id", { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!
    )
  })
}
