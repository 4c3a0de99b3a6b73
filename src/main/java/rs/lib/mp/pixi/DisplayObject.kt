package rs.lib.mp.pixi

/**
 * A node of the display tree, placed in its parent's coordinates.
 */
open class DisplayObject {
    /**
     * The setter is internal and is used by Container.addChild and removeChild, which keep parent
     * and children in step.
     */
    var parent: Container? = null
        internal set
    private var x = 0f
    private var y = 0f
    private var width = 0f
    private var height = 0f
    private var visible = true
    private var name: String? = null
    private var interactive = true
    private var colorTransform = ColorTransform()
    private var requestedColorTransform: ColorTransform? = null

    fun getX(): Float = x

    fun setX(value: Float) {
        x = value
    }

    fun getY(): Float = y

    fun setY(value: Float) {
        y = value
    }

    fun getWidth(): Float = width

    fun setWidth(value: Float) {
        width = value
    }

    fun getHeight(): Float = height

    /**
     * Any Number is stored as Float, so an Int height of 68 becomes 68f.
     */
    fun setSize(width: Number, height: Number) {
        this.width = width.toFloat()
        this.height = height.toFloat()
    }

    fun isVisible(): Boolean = visible

    fun setVisible(value: Boolean) {
        visible = value
    }

    fun setName(value: String?) {
        name = value
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    /**
     * Brings the object's size up to date with its content.
     */
    open fun validate() {}

    /**
     * A copy of the colour transform to change; applyColorTransform() makes it the object's.
     */
    fun requestColorTransform(): ColorTransform =
        requestedColorTransform ?: colorTransform.copy().also { requestedColorTransform = it }

    /**
     * Without a pending request the transform stays as it is. After this, the next request copies
     * the newly applied transform.
     */
    fun applyColorTransform() {
        requestedColorTransform?.let { colorTransform = it }
        requestedColorTransform = null
    }

    /**
     * The stage this object is shown on, or null while it is off stage.
     */
    fun getStage(): Stage? = this as? Stage ?: parent?.getStage()

    /**
     * Falls back to the class name when no name is set.
     */
    override fun toString(): String = "${name ?: javaClass.simpleName}(x=$x, y=$y, width=$width, height=$height, visible=$visible)"
}

open class Container : DisplayObject() {
    val children = mutableListOf<DisplayObject>()

    fun addChild(child: DisplayObject) {
        // A child is detached from its old parent first, so it is never listed in two containers.
        // Adding it again to the same parent moves it to the end.
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
    }

    fun removeChild(child: DisplayObject) {
        // A child that is not in this container keeps its parent.
        if (children.remove(child)) child.parent = null
    }
}

/**
 * Shows [child] in [parent] or takes it out.
 */
fun setChildVisible(parent: Container, child: DisplayObject, visible: Boolean) {
    // The parent check means showing twice adds the child once, and hiding a child of another
    // container leaves it there.
    if (visible && child.parent != parent) {
        parent.addChild(child)
    } else if (!visible && child.parent == parent) {
        parent.removeChild(child)
    }
}

/**
 * The root of the display tree, sized in pixels; it is portrait when taller than wide.
 */
class Stage : Container() {
    private val uiManager = UiManager()
    private var pixelWidth = 0
    private var pixelHeight = 0

    fun getUiManager(): UiManager = uiManager

    fun getPixelWidth(): Int = pixelWidth

    fun getPixelHeight(): Int = pixelHeight

    /**
     * This pixel size is separate from the width and height set through setSize.
     */
    fun setPixelSize(width: Int, height: Int) {
        pixelWidth = width
        pixelHeight = height
    }

    /**
     * A square stage counts as landscape.
     */
    fun isPortrait(): Boolean = pixelHeight > pixelWidth
}

class UiManager {
    private var scale = 1f

    fun getScale(): Float = scale

    fun setScale(value: Float) {
        scale = value
    }
}

data class Rectangle(val x: Float, val y: Float, val width: Float, val height: Float)

/**
 * Tints a display object with [color] at [alpha].
 */
data class ColorTransform(var color: Int = 0xFFFFFF, var alpha: Float = 1f)
