/*
 * Reads and writes the landscape_group table through the shared driver. selectAllGroups returns a
 * Query registered in landscapeGroupQueryListeners. Both writes, deleteAll and insertGroup, run
 * their statement and then pass that same list to notifyQueries, so queries built here are told
 * the data changed. The list is reached through the database reference.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import db.LandscapeGroup
import db.LandscapeGroupQueries

internal class LandscapeGroupQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), LandscapeGroupQueries {
  /**
   * copyOnWriteList lets queries be added or removed while notifyQueries is iterating over the
   * list.
   */
  internal val landscapeGroupQueryListeners: MutableList<Query<*>> = copyOnWriteList()

  public override fun selectAllGroups(): Query<LandscapeGroup> = selectAllGroups { id: Long,
      group_id: Long,
      showcase_id: Long,
      server_json: String,
      local_json: String ->
    LandscapeGroup(
      id = id,
      group_id = group_id,
      showcase_id = showcase_id,
      server_json = server_json,
      local_json = local_json
    )
  }

  /**
   * Removes every row. AUTOINCREMENT keeps its counter in sqlite_sequence, so ids keep rising
   * after a delete instead of restarting at 1.
   */
  public override fun deleteAll() {
    driver.execute(-49389719, """DELETE FROM landscape_group""", 0)
    notifyQueries(-49389719) { database.landscapeGroupQueries.landscapeGroupQueryListeners }
  }

  public override fun insertGroup(
    group_id: Long,
    showcase_id: Long,
    server_json: String,
    local_json: String
  ) {
    // id is omitted, so SQLite assigns a new one. If group_id 7 already exists, its row is deleted
    // and a new row is inserted with a higher id.
    driver.execute(-148641754, """
        |INSERT OR REPLACE INTO landscape_group(
        |    group_id,
        |    showcase_id,
        |    server_json,
        |    local_json
        |) VALUES(
        |    ?,?,?,?
        |)
        """.trimMargin(), 4) {
          bindLong(1, group_id)
          bindLong(2, showcase_id)
          bindString(3, server_json)
          bindString(4, local_json)
        }
    notifyQueries(-148641754) { database.landscapeGroupQueries.landscapeGroupQueryListeners
        }
  }

  /**
   * Reads columns by position. The !! operators rely on all five columns being declared NOT NULL.
   */
  public fun <T : Any> selectAllGroups(mapper: (id: Long, group_id: Long, showcase_id: Long,
      server_json: String, local_json: String) -> T): Query<T> = Query(-214216744, landscapeGroupQueryListeners,
      driver, "LandscapeGroup.sq", "getAll", """SELECT * FROM landscape_group ORDER BY 'id'""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }
}
