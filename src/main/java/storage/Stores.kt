/*
 * Declares row classes and query interfaces for the appdata files, JSON map and landscape showcase
 * tables. Each interface is a Transacter. The insertOrReplace methods take every column as a
 * parameter, and reads return Query objects that run when executed.
 */
package storage

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

data class AppdataFile(
  val file_path: String,
  val expiration_gmt: String
)

interface AppdataFilesStore : Transacter {
  fun selectAll(): Query<AppdataFile>

  fun insertOrReplace(file_path: String, expiration_gmt: String)
}

data class JsonMap(
  val id: String,
  val json: String
)

interface JsonMapStore : Transacter {
  fun insertOrReplace(id: String, json: String)

  fun `get`(id: String): Query<JsonMap>
}

data class Showcase(
  val id: Long,
  val timestamp: String,
  val group_count: Long,
  val is_first_load: Long,
  val version_check_timestamp: Long,
  val server_json: String?
)

interface LandscapeShowcaseStore : Transacter {
  fun insertOrReplace(
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?
  )

  fun selectShowcase(): Query<Showcase>

  fun deleteAll()
}
