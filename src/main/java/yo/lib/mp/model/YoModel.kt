/*
 * Holds a single LocationManager, created when YoModel is first accessed.
 */
package yo.lib.mp.model

import yo.lib.mp.model.location.LocationManager

object YoModel {
    val locationManager = LocationManager()
}
