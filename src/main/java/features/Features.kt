/*
 * Holds global feature flags: two Switch objects whose visibility and enabled state both follow
 * one flag, and two plain mutable flags with getters.
 */
package features

object Features {
    val inspector = Switch(true)
    val terrain = Switch(true)
    var atmosphereEnabled = true
    var projectionMode = false

    fun isAtmosphereEnabled(): Boolean = atmosphereEnabled

    fun isProjectionMode(): Boolean = projectionMode

    class Switch(var on: Boolean) {
        fun isVisible(): Boolean = on

        fun isEnabled(): Boolean = on
    }
}
