/*
 * Tests the SQLDelight queries of AppDatabase on an in-memory SQLite driver and counts how often
 * each watched query is told of changes. It then opens real files through MpOptionsDatabaseAccess
 * to check the schema version and the migration of an older file. JUnit makes a new instance for
 * each test, so every test gets a fresh driver and empty database.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import db.AppDatabase
import db.LandscapeGroup
import db.Location
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import storage.AppdataFile
import storage.JsonMap
import storage.Showcase
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

// Under Robolectric like the other tests, so that JDBC finds the SQLite driver of one class loader.
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppDatabaseTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The schema is created on the driver before newDatabase wraps it, so every table exists when
     * the tests start.
     */
    private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { AppDatabase::class.getSchema().create(it) }
    private val db = AppDatabase::class.newDatabase(driver)

    /** Counts how often [query]'s listener is told that its results changed. */
    private fun changes(query: Query<*>): () -> Int {
        // The listener closure captures this local, so the counter lives as long as the query's
        // listener.
        var count = 0
        query.addListener(object : Query.Listener {
            override fun queryResultsChanged() {
                count++
            }
        })
        // Returns a reader and not the current value, so the test sees notifications that arrive
        // after this call.
        return { count }
    }

    @Test
    fun locations() {
        val all = db.locationQueries.selectAllLocations()
        // The listener is on the query for id 2 only.
        val changed = changes(db.locationQueries.get("2"))
        db.locationQueries.insertLocation("2", "a")
        db.locationQueries.insertLocation("1", "b")
        // Inserting id 2 again replaces its json, so the list keeps two rows, ordered by id.
        db.locationQueries.insertLocation("2", "c")
        assertEquals(listOf(Location("1", "b"), Location("2", "c")), all.executeAsList())
        db.locationQueries.deleteLocation("2")
        assertNull(db.locationQueries.get("2").executeAsOneOrNull())
        // The count is 4: the three inserts and the delete each notify the listener, including the
        // insert for id 1. Notification therefore does not depend on which row changed.
        assertEquals(4, changed())
    }

    @Test
    fun jsonMap() {
        val changed = changes(db.jsonMapQueries.get("location"))
        // Both writes use key "location"; the second replaces the first and notifies again, which
        // makes 2.
        db.jsonMapQueries.insertOrReplace("location", "{}")
        db.jsonMapQueries.insertOrReplace("location", "{\"home\":\"1\"}")
        assertEquals(JsonMap("location", "{\"home\":\"1\"}"), db.jsonMapQueries.get("location").executeAsOne())
        assertEquals(2, changed())
    }

    @Test
    fun appdataFileExpirations() {
        val all = db.appdataFilesQueries.selectAll()
        val changed = changes(all)
        db.appdataFilesQueries.insertOrReplace("a.png", "1")
        db.appdataFilesQueries.insertOrReplace("a.png", "2")
        assertEquals(listOf(AppdataFile("a.png", "2")), all.executeAsList())
        assertEquals(2, changed())
    }

    @Test
    fun landscapes() {
        val q = db.landscapeQueries
        val changed = changes(q.getAll())
        // Only the id and views_json vary; every other argument is fixed, so the column checks
        // below compare known values.
        fun insert(id: String, views: String?) =
            q.insert(id, 1, 0, 2, 0, null, "p", null, 5, 3, 0, 7, null, views, null, 0, 4, 9)
        insert("b", null)
        insert("a", "v")
        // Replaces row "b", so its views_json becomes "w" and the row count stays at two.
        insert("b", "w")
        val rows = q.getAll().executeAsList()
        assertEquals(listOf("a", "b"), rows.map { it.landscape_id })
        assertEquals(listOf(1L, 2L, null, "p", 5L, 3L, 7L, "w", 4L, 9L), rows[1].let {
            listOf(it.is_new, it.like_status, it.timestamp, it.portrait_info, it.files_expiration_gmt,
                it.trial_days_counter, it.trial_timestamp, it.views_json, it.open_counter, it.server_version_check_timestamp)
        })
        q.delete("a")
        assertEquals(listOf("b"), q.getAll().executeAsList().map { it.landscape_id })
        // Three inserts plus one delete give 4 notifications.
        assertEquals(4, changed())
    }

    @Test
    fun landscapeGroups() {
        val q = db.landscapeGroupQueries
        val changed = changes(q.selectAllGroups())
        q.insertGroup(10, 1, "s", "l")
        // The second insert leaves a single row with id 2, so it replaced the first row and did
        // not add one.
        q.insertGroup(10, 1, "s2", "l2")
        assertEquals(listOf(LandscapeGroup(2, 10, 1, "s2", "l2")), q.selectAllGroups().executeAsList())
        q.deleteAll()
        assertEquals(emptyList<LandscapeGroup>(), q.selectAllGroups().executeAsList())
        // Two inserts plus deleteAll give 3.
        assertEquals(3, changed())
    }

    @Test
    fun landscapeShowcase() {
        val q = db.landscapeShowcaseQueries
        // Watches the group query to count how often the showcase writes notify it.
        val groupsChanged = changes(db.landscapeGroupQueries.selectAllGroups())
        val changed = changes(q.selectShowcase())
        q.insertOrReplace(1, "t", 2, 1, 5, null)
        q.insertOrReplace(1, "t2", 3, 0, 6, "{}")
        assertEquals(Showcase(1, "t2", 3, 0, 6, "{}"), q.selectShowcase().executeAsOne())
        q.deleteAll()
        assertNull(q.selectShowcase().executeAsOneOrNull())
        assertEquals(3, changed())
        // Of the three showcase writes, the group query was told once in total.
        assertEquals(1, groupsChanged())
    }

    private fun userVersion(driver: SqlDriver) =
        driver.executeQuery(null, "PRAGMA user_version", 0).use { it.next(); it.getLong(0) }

    private fun columns(driver: SqlDriver, table: String) =
        driver.executeQuery(null, "PRAGMA table_info($table)", 0).use {
            val names = mutableListOf<String>()
            while (it.next()) names.add(it.getString(1)!!)
            names
        }

    @Test
    fun newFileOpensAtVersion14WithEveryTable() {
        val file = File(folder.root, "options.db")
        // Opening a new file creates the schema at version 14. The insert checks that the location
        // table can be written.
        MpOptionsDatabaseAccess.open(file.path)
        MpOptionsDatabaseAccess.getDb().locationQueries.insertLocation("1", "{}")
        val driver = JdbcSqliteDriver("jdbc:sqlite:${file.path}")
        assertEquals(14L, userVersion(driver))
        val tables = driver.executeQuery(null, "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", 0).use {
            val names = mutableListOf<String>()
            while (it.next()) names.add(it.getString(0)!!)
            names
        }
        // SQLite makes sqlite_sequence only when a table uses AUTOINCREMENT, so its presence is
        // part of the expected schema.
        assertEquals(listOf("appdata_files", "json_map", "landscape", "landscape_group", "landscape_showcase", "location", "sqlite_sequence"), tables)
    }

    @Test
    fun olderFileIsMigratedTo14() {
        val file = File(folder.root, "old.db")
        JdbcSqliteDriver("jdbc:sqlite:${file.path}").apply {
            // Builds a version-1 file that has only the location table and one row, so the open
            // below must migrate it.
            execute(null, "CREATE TABLE location (locationId TEXT NOT NULL UNIQUE PRIMARY KEY, json TEXT NOT NULL)", 0)
            execute(null, "INSERT INTO location VALUES ('1', '{}')", 0)
            execute(null, "PRAGMA user_version = 1", 0)
            close()
        }
        MpOptionsDatabaseAccess.open(file.path)
        val driver = JdbcSqliteDriver("jdbc:sqlite:${file.path}")
        assertEquals(14L, userVersion(driver))
        // After migration the landscape table has all 18 columns, in this order.
        assertEquals(listOf("landscape_id", "is_new", "is_notified", "is_reload_pending", "timestamp", "portrait_info",
            "landscape_info", "files_expiration_gmt", "trial_days_counter", "is_trial_day_notification_pending",
            "trial_timestamp", "like_status", "server_json", "views_json", "custom_json", "is_rewarded_trial",
            "open_counter", "server_version_check_timestamp"), columns(driver, "landscape"))
        assertEquals("server_json", columns(driver, "landscape_showcase").last())
        val db = MpOptionsDatabaseAccess.getDb()
        // The row written before migration survives it.
        assertEquals(listOf(Location("1", "{}")), db.locationQueries.selectAllLocations().executeAsList())
        // Writes to tables that the migration added succeed.
        db.jsonMapQueries.insertOrReplace("location", "{}")
        db.appdataFilesQueries.insertOrReplace("a", "1")
    }
}
