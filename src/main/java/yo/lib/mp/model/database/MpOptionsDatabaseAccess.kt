package yo.lib.mp.model.database

import app.database.getSchema
import app.database.newDatabase
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import db.AppDatabase

/**
 * The options database, one file for the whole app. The program's start calls [open] with the
 * file's path; a new file is created at the schema's version, an older one is migrated to it.
 */
object MpOptionsDatabaseAccess {
    /**
     * Null until open(); getDb() throws before that.
     */
    private var db: AppDatabase? = null

    fun open(path: String) {
        val driver = JdbcSqliteDriver("jdbc:sqlite:$path")
        val schema = AppDatabase::class.getSchema()
        // SQLite keeps the file's schema version in user_version; a new file reads 0.
        val version = driver.executeQuery(null, "PRAGMA user_version", 0).use {
            it.next()
            it.getLong(0)!!.toInt()
        }
        if (version == 0) {
            schema.create(driver)
        } else if (version < schema.version) {
            schema.migrate(driver, version, schema.version)
        }
        // PRAGMA takes no bound parameters; the version is the schema's own number.
        driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
        // A second open() replaces the database that getDb() returns.
        db = AppDatabase::class.newDatabase(driver)
    }

    fun getDb(): AppDatabase = db ?: throw IllegalStateException("options database is not open")
}
