/*
 * Positions the full-size wallpaper's panels and content on each doLayout call: a full-width
 * inspector below the top inset, the info panel beneath it, a centred spinner and, for a non-zero
 * stage size, the atmosphere, terrain, projection and debug monitor. createControllers must run
 * first to set the lateinit inspector controller. The terrain offset restarts at zero each pass
 * before being written to the shared terrainOffset field. A zero-size stage is only logged, with
 * no timer tick or render request.
 */
package wallpaperview

import color.setColor
import features.Features
import logging.Log
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.setChildVisible
import rs.lib.mp.thread.ThreadManager
import screen.ScreenInsets
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper
import kotlin.math.floor
import kotlin.math.min

class WallpaperViewController(engine: Wallpaper.WallpaperEngine) : BaseViewController(engine)  {
    private lateinit var inspectorController: BackgroundController

    private fun getTopPadding(): Int {
        // The full top inset applies only in portrait; other orientations use 0.
        return if (requireStage().isPortrait()) ScreenInsets.getTopInset() else 0
    }

    override fun createControllers() {
        inspectorController = BackgroundController(host.getInspectorModel())
    }

    override fun doLayout() {
        if (!isLayoutReady()) return
        val display = host.getRenderer().getStage()
        val scale = display.getUiManager().getScale()
        val padding = 2.5f * scale
        // E.g. inset 24 and scale 2 start the cursor at 24 + 5 + 112.5 = 141.5.
        var offset = topInset + padding + 56.25f * scale

        val inspectorEnabled = Features.inspector.isVisible()
        var inspector = inspectorController.view
        // Created on the first enabled pass and added to the overlay once.
        if (inspectorEnabled && inspector == null) {
            inspector = inspectorController.createBackground()
            getOverlay().addChild(inspector)
        }

        // Runs even when disabled, so an inspector created earlier is hidden.
        if (inspector != null) inspector.setVisible(inspectorEnabled)

        if (inspectorEnabled && inspector != null) {
            inspector.validate()
            inspector.setX(padding)
            inspector.setY(floor(offset))
            // Spans the width minus padding on both sides.
            inspector.setWidth(getWidth() - 2 * padding)
            offset += inspector.getHeight() + padding
        }

        val infoPanel = getInfoPanel()
        infoPanel.setX(((getWidth()/2f) - (infoPanel.getWidth()/2f)).toInt().toFloat())
        infoPanel.setY(offset)

        val spinner = getSpinner()
        if (spinner.isVisible()) {
            spinner.validate()
            spinner.setX(floor((getWidth()/2f) - (spinner.getWidth()/2f)))
            spinner.setY(floor((getHeight()/2f) - (spinner.getHeight()/2f)))
        }

        val width = display.getPixelWidth()
        val height = display.getPixelHeight()
        // Stage-sized work needs a non-zero width and height; otherwise the else branch only logs.
        if (width != 0 && height != 0) {
            val atmosphereVisible = (Features.isAtmosphereEnabled() && !Features.isProjectionMode())

            val atmosphere = getAtmosphere()
            setChildVisible(this, atmosphere, atmosphereVisible)
            if (atmosphereVisible) {
                atmosphere.requestColorTransform().setColor(0, 1f)//atmosphere
                atmosphere.applyColorTransform()
                atmosphere.setSize(width, (82 * scale).toInt())
            }

            val landscape = getLandscape()
            // Terrain needs the feature enabled, portrait orientation and a landscape that doesn't
            // hide it.
            val isTerrainVisible = (Features.terrain.isEnabled() && requireStage().isPortrait() && !isTerrainHidden(landscape))
            val sceneController = host.getRenderer().getScene().getController()
            val stageRenderer = sceneController.getLandscapeView()
            stageRenderer.setSize(width.toFloat(), height.toFloat())

            setChildVisible(contentLayer, getTerrain(), isTerrainVisible)
            // Reset every pass, so a hidden or absent terrain means no content shift.
            var terrainY = 0
            if (landscape.getViewInfo().hasTerrain) {
                val terrainHeight = stageRenderer.getLandscape().getTerrainHeight()
                val landscapeInfo = landscape.getInfo()

                if (isTerrainVisible) {
                    terrainY = getTopPadding()

                    if (landscapeInfo.getId() == "com.yowindow.village2") {
                        // The offset is capped at terrain height minus view height; e.g. 1200 and
                        // 1100 cap it at 100.
                        terrainY = min((terrainHeight - stageRenderer.getHeight()).toInt(), terrainY)
                    }
                }

                // This landscape always gets terrain height minus view height, even with the
                // terrain hidden, overriding the value above.
                if (landscapeInfo.getId() == "com.yowindow.ocean") {
                    terrainY = (terrainHeight - stageRenderer.getHeight()).toInt()
                }
                // Landscape drawing is clipped to the terrain height.
                stageRenderer.setClipRect(Rectangle(0f, 0f, stageRenderer.getWidth(), terrainHeight.toFloat()))

                getTerrain().setVisible(isTerrainVisible)
                if (isTerrainVisible) {
                    getTerrain().setX(0f);
                    getTerrain().setY(terrainHeight.toFloat());
                    // The terrain is terrainY tall below terrainHeight; its content gets the rest
                    // of the renderer height.
                    getTerrain().setSize(getWidth(), terrainY);
                    getTerrain().setContentHeight(stageRenderer.getHeight() - terrainY);
                }
            }

            terrainOffset = terrainY
            // Top offset is the terrain offset plus 50 scaled units.
            getLandscapeContext().setTopOffset(terrainY + scale*50)
            // Unlike the scaled controller, preview is shifted too.
            setContentOffset(-terrainY)
            val isDiagramVisible = Features.isProjectionMode() && !isPreview
            if (isDiagramVisible) {
                val projectionRenderer = getProjection()
                projectionRenderer.setSize(width.toFloat(), height.toFloat())
                drawProjection(projectionRenderer)
            }
            // Here the projection layer's visibility is set on this controller, not contentLayer.
            setChildVisible(this, projectionLayer, isDiagramVisible)

            val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
            val nanoMonitor = getNanoMonitor()
            // Attached only on the monitor's first visible pass.
            if (isNanoMonitorVisible && nanoMonitor.parent == null) {
                addChild(nanoMonitor)
            }
            nanoMonitor.setVisible(isNanoMonitorVisible)
            if (isNanoMonitorVisible) {
                nanoMonitor.validate()
                nanoMonitor.setX(0f)
                nanoMonitor.setY((height/2f).toInt().toFloat())
            }

            val timerQueue = ThreadManager.instance.getMainThread().getTimerQueue()
            // Pending timers run before a new frame is requested.
            timerQueue.tick()
            host.getSurfaceView().requestRender()
        } else {
            Log.write("WallpaperViewController.doLayout(), stage.width=$width, stage.height=$height")
        }
    }


}
