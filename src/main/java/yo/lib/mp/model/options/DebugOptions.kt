/*
 * Holds one debug flag, read through isNanoMonitorVisible().
 */
package yo.lib.mp.model.options

object DebugOptions {
    var nanoMonitorVisible = false

    fun isNanoMonitorVisible(): Boolean = nanoMonitorVisible
}
