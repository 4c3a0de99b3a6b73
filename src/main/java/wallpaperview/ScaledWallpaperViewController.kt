/*
 * Positions the wallpaper's panels and content on each doLayout call: an optional inspector at the
 * top right, the info panel below it and a centred spinner, then the atmosphere, terrain,
 * projection and debug monitor sized to the stage's pixel size. createControllers must run before
 * doLayout, since the lateinit inspector controller is read there. The terrain offset lives in the
 * shared terrainOffset field across passes and shifts the content and landscape context up. A
 * zero-size stage stops the pass before the timer tick and render request.
 */
package wallpaperview

import color.setColor
import features.Features
import reporting.Reporter
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.setChildVisible
import rs.lib.mp.thread.ThreadManager
import screen.ScreenInsets
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper
import kotlin.math.floor
import kotlin.math.min

class ScaledWallpaperViewController(engine: Wallpaper.WallpaperEngine) : BaseViewController(engine)  {
    private lateinit var inspectorController: SmallBackgroundController

    private fun getTopPadding(): Int {
        // Preview uses no padding; otherwise three quarters of the top inset, truncated, e.g.
        // inset 48 gives 36.
        return if (isPreview) 0 else (ScreenInsets.getTopInset() * 0.75f).toInt()
    }

    override fun createControllers() {
        inspectorController = SmallBackgroundController(host.getInspectorModel())
    }

    override fun doLayout() {
        if (!isLayoutReady()) return

        val display = host.getRenderer().getStage()
        val scale = display.getUiManager().getScale()
        // Vertical cursor: panels stack down from 90 scaled units, each advancing it.
        var offset = 90f * scale
        val padding = 10 * scale;

        val inspectorEnabled = Features.inspector.isVisible()
        var inspector = inspectorController.view;
        // The inspector is created on the first enabled pass and added to the overlay once; later
        // passes reuse the stored view.
        if (inspectorEnabled && inspector == null) {
            inspector = inspectorController.createBackground()
            getOverlay().addChild(inspector)
        }

        // Updated even when disabled, so an inspector created earlier is hidden.
        if (inspector != null) inspector.setVisible(inspectorEnabled)

        if (inspectorEnabled && inspector != null) {
            inspector.validate()
            // Right-aligned inside the padding; e.g. width 1080, padding 30, inspector 400 gives x
            // 650.
            inspector.setX(floor(getWidth() - padding - inspector.getWidth()))
            inspector.setY(floor(offset))
            offset += inspector.getHeight() + 2.5f * scale
        }

        val infoPanel = getInfoPanel()
        infoPanel.validate()
        // Centred, with toInt truncating to a whole pixel.
        infoPanel.setX(((getWidth()/2f) - (infoPanel.getWidth()/2f)).toInt().toFloat())
        infoPanel.setY(offset)

        val spinner = getSpinner()
        if (spinner.isVisible()) {
            spinner.validate()
            spinner.setX(floor((getWidth()/2f) - (spinner.getWidth()/2f)))
            spinner.setY(floor((getHeight()/2f) - (spinner.getHeight()/2f)))
        }

        val renderer = host.getRenderer()
        val width = display.getPixelWidth()
        val height = display.getPixelHeight()
        // Everything below, including the render request, is skipped for a zero-size stage.
        if (width == 0 || height == 0) {
            Reporter.report("WallpaperViewController.doLayout(), stage.width=$width, stage.height=$height")
            return
        }

        val atmosphereVisible = (Features.isAtmosphereEnabled() && !Features.isProjectionMode());

        val atmosphere = getAtmosphere()
        setChildVisible(this, atmosphere, atmosphereVisible)
        if (atmosphereVisible) {
            atmosphere.requestColorTransform().setColor(0, 1f)//atmosphere
            atmosphere.applyColorTransform()
            atmosphere.setSize(width, (82 * scale).toInt())
        }

        val sceneController = renderer.getScene().getController()
        val stageRenderer = sceneController.getLandscapeView()
        stageRenderer.setSize(width.toFloat(), height.toFloat())
        val landscape = stageRenderer.getLandscape()
        val isTerrainVisible = (Features.terrain.isEnabled() && !isTerrainHidden(landscape));

        setChildVisible(contentLayer, getTerrain(), isTerrainVisible)
        // The previous offset stays unless the terrain is laid out again
        var terrainY = terrainOffset
        if (landscape.getViewInfo().hasTerrain) {
            val terrainHeight = stageRenderer.getLandscape().getTerrainHeight();

            if (isTerrainVisible) {
                terrainY = getTopPadding()

                if (landscape.getInfo().getId() == "com.yowindow.village2") {
                    // For this landscape the offset is capped at terrain height minus view height;
                    // e.g. 1200 and 1100 cap it at 100.
                    terrainY = min((terrainHeight - stageRenderer.getHeight()).toInt(), terrainY)
                }
            }

            // Landscape drawing is clipped to the terrain height.
            stageRenderer.setClipRect(Rectangle(0f, 0f, stageRenderer.getWidth(), terrainHeight.toFloat()));
            getTerrain().setVisible(isTerrainVisible)
            if (isTerrainVisible) {
                getTerrain().setX(0f);
                getTerrain().setY(terrainHeight.toFloat());
                // The terrain starts at terrainHeight, is terrainY tall, and its content height is
                // what remains of the renderer height.
                getTerrain().setSize(getWidth(), terrainY);
                getTerrain().setContentHeight(stageRenderer.getHeight() - terrainY);
            }
        }

        terrainOffset = terrainY

        // The landscape context's top offset is the terrain offset plus 50 scaled units.
        stageRenderer.getContext().setTopOffset(terrainY + scale*50);
        // Preview never shifts the content.
        setContentOffset(if (isPreview) 0 else -terrainY)
        val isDiagramVisible = Features.isProjectionMode() && !isPreview
        if (isDiagramVisible) {
            val projectionRenderer = getProjection()
            projectionRenderer.setSize(width.toFloat(), height.toFloat())
            drawProjection(projectionRenderer)
        }
        // Here the projection layer lives in contentLayer.
        setChildVisible(contentLayer, projectionLayer, isDiagramVisible)

        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
        val nanoMonitor = getNanoMonitor()
        // The monitor is attached only on its first visible pass.
        if (isNanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(isNanoMonitorVisible)
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            nanoMonitor.setX(0f)
            // Left edge, half the pixel height, truncated.
            nanoMonitor.setY((height/2f).toInt().toFloat())
        }

        val timerQueue = ThreadManager.instance.getMainThread().getTimerQueue()
        timerQueue.tick()
        host.getSurfaceView().requestRender()
    }

}
