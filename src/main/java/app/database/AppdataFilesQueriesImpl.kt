/*
 * Reads and writes rows of the appdata_files table, each a file path with an expiration string,
 * through a SQLDelight driver. selectAll builds a Query that maps each cursor row through a mapper
 * and registers in the queries list. insertOrReplace runs an upsert, then notifies the queries
 * held by database.appdataFilesQueries so their listeners learn the data changed.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import storage.AppdataFile
import storage.AppdataFilesStore

internal class AppdataFilesQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), AppdataFilesStore {
  /**
   * Every Query built by selectAll is held here, which is what notifyQueries later reaches after
   * an insert.
   */
  private val queries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Default mapping that turns each row into an AppdataFile.
   */
  public override fun selectAll(): Query<AppdataFile> = selectAll { file_path, expiration_gmt ->
    AppdataFile(
      file_path,
      expiration_gmt
    )
  }

  /**
   * Columns are read by position 0 and 1 in SELECT * order, and the !! means a NULL in either
   * column throws NullPointerException.
   */
  public fun <T : Any> selectAll(mapper: (file_path: String, expiration_gmt: String) -> T):
      Query<T> = Query(-1086636032, queries, driver, "AppdataFiles.sq", "getAll", """
  |SELECT *
  |FROM appdata_files
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public override fun insertOrReplace(file_path: String, expiration_gmt: String) {
    // OR REPLACE makes a conflicting row be overwritten instead of failing; the 2 is the parameter
    // count, and binding indexes start at 1.
    driver.execute(-1021061042, """
    |INSERT OR REPLACE INTO appdata_files(
    |    file_path,
    |    expiration_gmt
    |) VALUES(
    |    ?,?
    |)
    """.trimMargin(), 2) {
          bindString(1, file_path)
          bindString(2, expiration_gmt)
        }
    // Uses the same identifier as the execute call.
    notifyQueries(-1021061042, {
      database.appdataFilesQueries.queries
    })
  }
}
