package model

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

/**
 * What the inspector shows: the home location's name.
 */
class InspectorModel {
    fun getContent(): String {
        val home = LocationInfoCache.getOrNull(YoModel.locationManager.resolveHomeId())
        // Falls back to an empty text when the home location is not cached or has no server name.
        return home?.serverInfo?.name ?: ""
    }
}
