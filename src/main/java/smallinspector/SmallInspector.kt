package smallinspector

import inspector.WallpaperInspector.Companion.LINE_HEIGHT
import inspector.WallpaperInspector.Companion.PADDING
import rs.lib.mp.pixi.DisplayObject

/**
 * The inspector of the scaled layout: its content's lines, as wide as the longest.
 */
class SmallInspector(private val content: String) : DisplayObject() {
    var hasBackground = false

    override fun validate() {
        // An empty content still gives one empty line, so maxOf never meets an empty list.
        val lines = content.lines()
        val border = if (hasBackground) 2 * PADDING else 0f
        // For example, lines of 3 and 12 characters give 120 wide and 2 * LINE_HEIGHT tall, plus
        // the border.
        setSize(CHAR_WIDTH * lines.maxOf { it.length } + border, LINE_HEIGHT * lines.size + border)
    }

    companion object {
        const val CHAR_WIDTH = 10f
    }
}
