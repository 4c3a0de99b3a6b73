/*
 * Sets a colour transform's tint colour and alpha in one call.
 */
package color

import rs.lib.mp.pixi.ColorTransform

fun ColorTransform.setColor(color: Int, alpha: Float) {
    this.color = color
    this.alpha = alpha
}
