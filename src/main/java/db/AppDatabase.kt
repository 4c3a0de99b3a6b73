/*
 * Declares the options database, which exposes one query interface per table. It also defines the
 * row classes and queries for the location and landscape-group tables. Every query interface is a
 * Transacter, so its calls can run inside a transaction. Reads return Query objects, which fetch
 * rows only when executed.
 */
package db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import storage.AppdataFilesStore
import storage.JsonMapStore
import storage.LandscapeShowcaseStore

interface AppDatabase : Transacter {
  val appdataFilesQueries: AppdataFilesStore

  val jsonMapQueries: JsonMapStore

  val landscapeQueries: LandscapeQueries

  val landscapeGroupQueries: LandscapeGroupQueries

  val landscapeShowcaseQueries: LandscapeShowcaseStore

  val locationQueries: LocationQueries
}

data class Location(
  val locationId: String,
  val json: String
)

interface LocationQueries : Transacter {
  fun selectAllLocations(): Query<Location>

  fun deleteLocation(locationId: String)

  fun insertLocation(locationId: String, json: String)

  fun get(locationId: String): Query<Location>
}

data class LandscapeGroup(
  val id: Long,
  val group_id: Long,
  val showcase_id: Long,
  val server_json: String,
  val local_json: String
)

interface LandscapeGroupQueries : Transacter {
  fun selectAllGroups(): Query<LandscapeGroup>

  fun deleteAll()

  fun insertGroup(
    group_id: Long,
    showcase_id: Long,
    server_json: String,
    local_json: String
  )
}
