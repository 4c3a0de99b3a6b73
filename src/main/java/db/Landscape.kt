/*
 * Defines the landscape table's row class and its query interface. The row's fields follow table
 * order because the implementation builds rows from columns read by index. getAll() returns the
 * rows ordered by landscape_id. insert() takes every column, and delete() removes a row by its id.
 */
package db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * A row of the landscape table, columns in table order.
 */
data class Landscape(
  val landscape_id: String,
  val is_new: Long,
  val is_notified: Long,
  val like_status: Long,
  val is_reload_pending: Long,
  val timestamp: Long?,
  val portrait_info: String?,
  val landscape_info: String?,
  val files_expiration_gmt: Long,
  val trial_days_counter: Long,
  val is_trial_day_notification_pending: Long,
  val trial_timestamp: Long,
  val server_json: String?,
  val views_json: String?,
  val custom_json: String?,
  val is_rewarded_trial: Long,
  val open_counter: Long,
  val server_version_check_timestamp: Long
)

/**
 * Queries over the landscape table.
 */
interface LandscapeQueries : Transacter {
  fun getAll(): Query<Landscape>

  fun delete(landscape_id: String)

  /**
   * In the implementation, a row that conflicts with an existing one replaces it, and nullable
   * parameters are stored as NULL.
   */
  fun insert(
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long
  )
}
