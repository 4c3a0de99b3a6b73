package wallpaperview

import renderer.Landscape
import renderer.LandscapeContext
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import screen.ScreenInsets
import yo.wallpaper.Wallpaper

/**
 * The wallpaper's view: a content layer with the terrain, an overlay with the info panel, the
 * spinner and the inspector, and the parts a subclass lays out in doLayout().
 */
abstract class BaseViewController(val host: Wallpaper.WallpaperEngine) : Container() {
    val isPreview: Boolean
        get() = host.isPreview
    val topInset: Int
        get() = ScreenInsets.getTopInset()
    val contentLayer = Container()
    val projectionLayer = Container()
    var terrainOffset = 0
    /**
     * Holds the info panel and the spinner from construction on.
     */
    private val overlay = Container()
    private val infoPanel = DisplayObject()
    private val spinner = DisplayObject()
    private val atmosphere = DisplayObject()
    private val terrain = Terrain()
    private val projection = DisplayObject()
    private val nanoMonitor = DisplayObject()
    /**
     * Set by the first layout(), so createControllers() runs exactly once and before the first
     * doLayout().
     */
    private var isCreated = false

    init {
        infoPanel.setName("infoPanel")
        spinner.setName("spinner")
        terrain.setName("terrain")
        addChild(contentLayer)
        addChild(overlay)
        overlay.addChild(infoPanel)
        overlay.addChild(spinner)
    }

    protected abstract fun createControllers()

    protected abstract fun doLayout()

    /**
     * Sizes the view to the stage and lays it out; the first call creates the controllers.
     */
    fun layout() {
        if (!isCreated) {
            createControllers()
            // Set after createControllers() returns, so if it throws, the next layout() tries
            // again.
            isCreated = true
        }
        // Off the stage the size stays as it was, but doLayout() still runs.
        getStage()?.let { setSize(it.getPixelWidth(), it.getPixelHeight()) }
        doLayout()
    }

    /**
     * False until the first layout() has run, and whenever the view is off the stage.
     */
    fun isLayoutReady(): Boolean = isCreated && getStage() != null

    fun requireStage(): Stage = getStage() ?: throw IllegalStateException("The view is not on the stage")

    fun getOverlay(): Container = overlay

    fun getInfoPanel(): DisplayObject = infoPanel

    fun getSpinner(): DisplayObject = spinner

    fun getAtmosphere(): DisplayObject = atmosphere

    fun getTerrain(): Terrain = terrain

    fun getProjection(): DisplayObject = projection

    fun getNanoMonitor(): DisplayObject = nanoMonitor

    fun setContentOffset(y: Int) {
        contentLayer.setY(y.toFloat())
    }

    fun isTerrainHidden(landscape: Landscape): Boolean = !landscape.getViewInfo().hasTerrain

    fun drawProjection(renderer: DisplayObject) {
        // Adds the renderer only once; repeated calls leave it where it is.
        if (renderer.parent != projectionLayer) projectionLayer.addChild(renderer)
    }

    /**
     * Resolved through the host's renderer on every call; nothing is cached here.
     */
    fun getLandscape(): Landscape = host.getRenderer().getScene().getController().getLandscapeView().getLandscape()

    fun getLandscapeContext(): LandscapeContext = host.getRenderer().getScene().getController().getLandscapeView().getContext()

    /**
     * The ground strip below the landscape; its content is [contentHeight] tall.
     */
    class Terrain : DisplayObject() {
        var contentHeight = 0f
            private set

        fun setContentHeight(value: Float) {
            contentHeight = value
        }
    }
}
