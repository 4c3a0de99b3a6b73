package inspector

import rs.lib.mp.pixi.DisplayObject

/**
 * Shows the inspector's content, a line of text each; collapsed, only the first line. Its width is
 * set by its owner.
 */
class WallpaperInspector(private val content: String) : DisplayObject() {
    var hasBackground = false
    private var expanded = true

    fun setExpanded(value: Boolean) {
        expanded = value
    }

    override fun validate() {
        // A trailing newline adds a line, so "a\n" counts as 2.
        val lines = if (expanded) content.lines().size else 1
        // The width is kept. For example, three lines with a background give 20 * 3 + 2 * 4 = 68.
        setSize(getWidth(), LINE_HEIGHT * lines + if (hasBackground) 2 * PADDING else 0f)
    }

    companion object {
        const val LINE_HEIGHT = 20f
        const val PADDING = 4f
    }
}
