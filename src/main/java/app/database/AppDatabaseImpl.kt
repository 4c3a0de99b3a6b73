/*
 * Defines the app's SQLite database over a SqlDriver: a schema at version 14 and the query objects
 * built on it. AppDatabaseImpl creates one query object per table group. Each shares the same
 * driver and holds a reference back to this database, through which it reaches the others'
 * listener lists when a write must notify readers. Schema.create builds the current tables in one
 * pass for a new file, while migrate brings an older file up step by step.
 */
package app.database

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import db.AppDatabase

/**
 * Extends TransacterImpl on the same driver, so transactions can span writes made through any of
 * these query objects.
 */
internal class AppDatabaseImpl(
  driver: SqlDriver
) : TransacterImpl(driver), AppDatabase {
  /**
   * Each query object receives this database while it is still being constructed.
   * LandscapeGroupQueriesImpl and LocationQueriesImpl read it only inside notifyQueries lambdas,
   * which run after every field here is set.
   */
  public override val appdataFilesQueries: AppdataFilesQueriesImpl = AppdataFilesQueriesImpl(this, driver)

  public override val jsonMapQueries: JsonMapQueriesImpl = JsonMapQueriesImpl(this, driver)

  public override val landscapeQueries: LandscapeQueriesImpl =
      LandscapeQueriesImpl(this, driver)

  public override val landscapeGroupQueries: LandscapeGroupQueriesImpl = LandscapeGroupQueriesImpl(this,
      driver)

  public override val landscapeShowcaseQueries: LandscapeShowcaseQueriesImpl = LandscapeShowcaseQueriesImpl(this,
      driver)

  public override val locationQueries: LocationQueriesImpl = LocationQueriesImpl(this, driver)

  public object Schema : SqlDriver.Schema {
    // The last step in migrate handles oldVersion 13 going to 14. Raising this number needs a new
    // step guarded on oldVersion <= 14, or older files will never gain the new schema.
    public override val version: Int
      get() = 14

    // Runs for a fresh database: it creates every table and index in its version-14 form directly,
    // without going through any migrate step.
    public override fun create(driver: SqlDriver) {
      // trimMargin strips each line's leading whitespace and '|' before SQLite sees the text. Each
      // call passes no statement identifier and zero bind parameters.
      driver.execute(null, """
          |CREATE TABLE appdata_files (
          |    file_path TEXT NOT NULL,
          |    expiration_gmt TEXT NOT NULL,
          |    PRIMARY KEY(file_path)
          |)
          """.trimMargin(), 0)
      // LocationQueriesImpl reads SELECT * rows by position, with locationId at 0 and json at 1,
      // so this column order must be kept.
      driver.execute(null, """
          |CREATE TABLE location (
          |    locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
          |    json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE json_map (
          |    id TEXT NOT NULL,
          |    json TEXT NOT NULL,
          |    PRIMARY KEY(id)
          |)
          """.trimMargin(), 0)
      // selectAllGroups maps columns 0 to 4 by position, so id, group_id, showcase_id, server_json
      // and local_json must stay in this order. The foreign key names landscape_showcase, which is
      // created next; SQLite accepts this because the parent table is looked up when rows are
      // written, not at CREATE TABLE.
      driver.execute(null, """
          |CREATE TABLE landscape_group (
          |-- Required to keep the order of the groups
          |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
          |    group_id INTEGER NOT NULL,
          |-- Deprecated
          |    showcase_id INTEGER NOT NULL,
          |-- Deprecated, look for group server_json in LandscpaeShowcase.server_json
          |    server_json TEXT NOT NULL,
          |    local_json TEXT NOT NULL,
          |
          |-- Deprecated
          |    FOREIGN KEY(showcase_id) REFERENCES landscape_showcase(id) ON UPDATE NO ACTION ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // server_json is nullable, matching migrate, which adds it without a default so that older
      // rows hold NULL.
      driver.execute(null, """
          |CREATE TABLE landscape_showcase (
          |    id INTEGER NOT NULL,
          |    timestamp TEXT NOT NULL,
          |    group_count INTEGER NOT NULL,
          |    is_first_load INTEGER NOT NULL,
          |    version_check_timestamp INTEGER NOT NULL,
          |    server_json TEXT, PRIMARY KEY(id)
          |)
          """.trimMargin(), 0)
      // No INTEGER NOT NULL column has a default here. Inserts into a freshly created table must
      // therefore give each one a value, while migrated tables fill the columns added later from
      // the DEFAULTs in migrate.
      driver.execute(null, """
          |CREATE TABLE landscape (
          |    landscape_id TEXT NOT NULL UNIQUE PRIMARY KEY,
          |    is_new INTEGER NOT NULL,
          |    is_notified INTEGER NOT NULL,
          |    like_status INTEGER NOT NULL,
          |    is_reload_pending INTEGER NOT NULL,
          |    timestamp INTEGER,
          |    portrait_info TEXT,
          |    landscape_info TEXT,
          |    files_expiration_gmt INTEGER NOT NULL,
          |    trial_days_counter INTEGER NOT NULL,
          |    is_trial_day_notification_pending INTEGER NOT NULL,
          |    trial_timestamp INTEGER NOT NULL,
          |    server_json TEXT,
          |    views_json TEXT,
          |    custom_json TEXT,
          |    is_rewarded_trial INTEGER NOT NULL,
          |    open_counter INTEGER NOT NULL,
          |    server_version_check_timestamp INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files(file_path)""",
          0)
      driver.execute(null, """CREATE UNIQUE INDEX index_location_locationId ON location(locationId)""",
          0)
      driver.execute(null, """CREATE UNIQUE INDEX index_json_map_id ON json_map(id)""", 0)
      driver.execute(null, """CREATE INDEX idx_showcase_id ON landscape_group(showcase_id)""", 0)
      // Because group_id is unique, an INSERT OR REPLACE that repeats a group_id replaces the old
      // row instead of adding a second one.
      driver.execute(null, """CREATE UNIQUE INDEX idx_group_id ON landscape_group(group_id)""", 0)
    }

    // Applies, in ascending order, every step n with oldVersion <= n < newVersion. For example,
    // oldVersion 9 and newVersion 14 run steps 9 to 13: they create json_map, then add
    // custom_json, is_rewarded_trial, open_counter and server_version_check_timestamp to
    // landscape.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ) {
      if (oldVersion <= 1 && newVersion > 1) {
        // Creates landscape_showcase before landscape_group, the table whose foreign key names it.
        driver.execute(null, """
            |CREATE TABLE landscape_showcase (
            |  id INTEGER NOT NULL,
            |  timestamp TEXT NOT NULL,
            |  group_count INTEGER NOT NULL,
            |  is_first_load INTEGER NOT NULL,
            |  version_check_timestamp INTEGER NOT NULL,
            |  PRIMARY KEY(`id`)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE landscape_group (
            |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |  group_id INTEGER NOT NULL,
            |  showcase_id INTEGER NOT NULL,
            |  server_json TEXT NOT NULL,
            |  local_json TEXT NOT NULL,
            |  FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)""", 0)
        driver.execute(null, """CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)""", 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // IF NOT EXISTS makes this a no-op when landscape already exists. Later steps append the
        // columns this version lacks compared with create.
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS landscape (
            |  landscape_id TEXT NOT NULL,
            |  is_new INTEGER NOT NULL,
            |  is_notified INTEGER NOT NULL,
            |  is_reload_pending INTEGER NOT NULL,
            |  timestamp INTEGER NOT NULL,
            |  portrait_info TEXT,
            |  landscape_info TEXT,
            |  files_expiration_gmt INTEGER NOT NULL,
            |  PRIMARY KEY(landscape_id)
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS appdata_files (
            |  file_path TEXT NOT NULL,
            |  expiration_gmt TEXT NOT NULL,
            |  PRIMARY KEY(file_path)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)""",
            0)
      }
      if (oldVersion <= 4 && newVersion > 4) {
        // Added without a default, so rows that exist at this point read NULL.
        driver.execute(null, """ALTER TABLE landscape_showcase ADD COLUMN server_json TEXT""", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        // SQLite refuses to add a NOT NULL column without a non-null default. The DEFAULT also
        // fills every existing row, here with 3 for trial_days_counter and 0 for the notification
        // flag.
        driver.execute(null, """
            |ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0
            """.trimMargin(), 0)
      }
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """
            |ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0
            """.trimMargin(), 0)
      }
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """
            |ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0
            """.trimMargin(), 0)
        driver.execute(null, """ALTER TABLE landscape ADD COLUMN server_json TEXT""", 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """ALTER TABLE landscape ADD COLUMN views_json TEXT""", 0)
      }
      if (oldVersion <= 9 && newVersion > 9) {
        // json_map first appears at this step, so databases at version 9 or lower gain it here.
        driver.execute(null, """
            |CREATE TABLE json_map (
            |    id TEXT NOT NULL,
            |    json TEXT NOT NULL,
            |    PRIMARY KEY(id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """CREATE UNIQUE INDEX index_json_map_id ON json_map(id)""", 0)
      }
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null, """ALTER TABLE landscape ADD COLUMN custom_json TEXT""", 0)
      }
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, """
            |ALTER TABLE landscape ADD COLUMN is_rewarded_trial INTEGER NOT NULL DEFAULT 0
            """.trimMargin(), 0)
      }
      if (oldVersion <= 12 && newVersion > 12) {
        driver.execute(null, """
            |ALTER TABLE landscape ADD COLUMN open_counter INTEGER NOT NULL DEFAULT 0
            """.trimMargin(), 0)
      }
      // The last step, run only when moving from version 13 or below to 14 or above.
      if (oldVersion <= 13 && newVersion > 13) {
        driver.execute(null, """
            |ALTER TABLE landscape ADD COLUMN server_version_check_timestamp INTEGER NOT NULL DEFAULT 0
            """.trimMargin(), 0)
      }
    }
  }
}
