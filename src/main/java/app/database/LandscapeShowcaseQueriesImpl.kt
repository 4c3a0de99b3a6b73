/*
 * Runs SQL on the landscape_showcase table through a SqlDriver: an upsert, a one-row select and a
 * delete of every row. Select queries are tracked in a copy-on-write list. Each write passes that
 * list to notifyQueries, so the tracked queries are told their results changed. deleteAll also
 * notifies the landscape group listeners.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import storage.LandscapeShowcaseStore
import storage.Showcase

internal class LandscapeShowcaseQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), LandscapeShowcaseStore {
  /**
   * Queries built by selectShowcase are tracked here so that writes can notify them.
   */
  private val queries: MutableList<Query<*>> = copyOnWriteList()

  public override fun insertOrReplace(
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?
  ) {
    // The same identifier is passed to notifyQueries below.
    driver.execute(-1631238956, """
    |INSERT OR REPLACE INTO landscape_showcase(
    |    id,
    |    timestamp,
    |    group_count,
    |    is_first_load,
    |    version_check_timestamp,
    |    server_json
    |) VALUES(
    |    ?,?,?,?,?,?
    |)
    """.trimMargin(), 6) {
          bindLong(1, id)
          bindString(2, timestamp)
          bindLong(3, group_count)
          bindLong(4, is_first_load)
          bindLong(5, version_check_timestamp)
          // server_json may be null, which binds SQL NULL.
          bindString(6, server_json)
        }
    notifyQueries(-1631238956, {
      database.landscapeShowcaseQueries.queries
    })
  }

  public override fun selectShowcase(): Query<Showcase> = selectShowcase { id, timestamp,
      group_count, is_first_load, version_check_timestamp, server_json ->
    Showcase(
      id,
      timestamp,
      group_count,
      is_first_load,
      version_check_timestamp,
      server_json
    )
  }

  /**
   * Column indexes follow the table's column order. Only server_json may be null; the other reads
   * are asserted non-null.
   */
  public fun <T : Any> selectShowcase(mapper: (
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?
  ) -> T): Query<T> = Query(-1158781976, queries, driver, "LandscapeShowcase.sq", "getShowcase",
      "SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public override fun deleteAll() {
    driver.execute(1341037563, """DELETE FROM landscape_showcase""", 0)
    // A delete notifies the landscape group listeners as well as this table's queries.
    notifyQueries(1341037563, {
      database.landscapeShowcaseQueries.queries + database.landscapeGroupQueries.landscapeGroupQueryListeners
    })
  }
}
