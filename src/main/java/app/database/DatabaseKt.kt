/*
 * Exposes AppDatabaseImpl's schema, and builds an instance over a driver, as extensions on the
 * AppDatabase class reference.
 */
package app.database

import com.squareup.sqldelight.db.SqlDriver
import db.AppDatabase
import kotlin.reflect.KClass

public fun KClass<AppDatabase>.getSchema(): SqlDriver.Schema = AppDatabaseImpl.Schema

public fun KClass<AppDatabase>.newDatabase(driver: SqlDriver): AppDatabase = AppDatabaseImpl(driver)
