// Stand-in for the GL renderer and its landscape scene, which can't be had here: it keeps the
// sizes and offsets the view controllers give it and draws nothing.
package renderer

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage

class Renderer {
    private val stage = Stage()
    private val scene = LandscapeScene()

    fun getStage(): Stage = stage

    fun getScene(): LandscapeScene = scene
}

class LandscapeScene {
    private val controller = SceneController()

    fun getController(): SceneController = controller
}

class SceneController {
    private val landscapeView = LandscapeView()

    fun getLandscapeView(): LandscapeView = landscapeView
}

class LandscapeView {
    private var width = 0f
    private var height = 0f
    private val landscape = Landscape(this)
    private val context = LandscapeContext()
    var clipRect: Rectangle? = null
        private set

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun setClipRect(rect: Rectangle) {
        clipRect = rect
    }

    fun getLandscape(): Landscape = landscape

    fun getContext(): LandscapeContext = context
}

/**
 * One landscape with terrain; the terrain line stands at a fixed part of the view's height.
 */
class Landscape(private val view: LandscapeView) {
    private val info = LandscapeInfo("default")
    private val viewInfo = LandscapeViewInfo(hasTerrain = true)

    fun getInfo(): LandscapeInfo = info

    fun getViewInfo(): LandscapeViewInfo = viewInfo

    fun getTerrainHeight(): Float = view.getHeight() * 0.8f
}

class LandscapeInfo(private val id: String) {
    fun getId(): String = id
}

class LandscapeViewInfo(val hasTerrain: Boolean)

class LandscapeContext {
    var topOffset = 0f
        private set

    fun setTopOffset(value: Float) {
        topOffset = value
    }
}
