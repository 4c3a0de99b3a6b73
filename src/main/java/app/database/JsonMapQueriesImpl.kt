/*
 * Stores JSON strings keyed by id in the json_map table. get returns a GetQuery that is built with
 * the shared queries list and runs its SELECT afresh on each execute. insertOrReplace upserts a
 * row and then notifies database.jsonMapQueries.queries, so any live get query can re-run and see
 * the new JSON.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import storage.JsonMap
import storage.JsonMapStore

internal class JsonMapQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), JsonMapStore {
  /**
   * Holds live queries created by get; inserts notify this list through database.jsonMapQueries.
   */
  public val queries: MutableList<Query<*>> = copyOnWriteList()

  public override fun insertOrReplace(id: String, json: String) {
    driver.execute(-818840608, """
    |INSERT OR REPLACE INTO json_map(
    |    id,
    |    json
    |) VALUES(
    |    ?,?
    |)
    """.trimMargin(), 2) {
          bindString(1, id)
          bindString(2, json)
        }
    notifyQueries(-818840608, {
      database.jsonMapQueries.queries
    })
  }

  public override fun `get`(id: String): Query<JsonMap> = get(id) { id_, json -> JsonMap(id_, json) }

  /**
   * The id is bound on every execute rather than once, so re-running after a notification reads
   * the current row.
   */
  private inner class GetQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(queries, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(407682959,
        """SELECT * FROM json_map WHERE id = ?""", 1) {
      bindString(1, id)
    }

    /**
     * Label that identifies this query as "JsonMap.sq:get".
     */
    public override fun toString(): String = "JsonMap.sq:get"
  }

  /**
   * Column 0 becomes the id and column 1 the json; a NULL in either throws NullPointerException
   * through the !!.
   */
  public fun <T : Any> `get`(id: String, mapper: (id: String, json: String) -> T): Query<T> =
      GetQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }
}
