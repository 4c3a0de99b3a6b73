/*
 * Runs the live wallpaper service. onCreate gives NetworkStatus the application context and opens
 * the options database file in the app's files folder before it starts the location manager. Each
 * engine owns its renderer, inspector model and surface view. On engine creation it picks a view
 * controller by smallest screen width and adds it to the renderer's stage. On each surface change
 * it sets the stage's pixel size and UI scale before laying the controller out.
 */
package yo.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import android.view.WindowInsets
import app.net.NetworkStatus
import java.io.File
import model.InspectorModel
import renderer.GlSurfaceView
import renderer.Renderer
import screen.ScreenInsets
import wallpaperview.BaseViewController
import wallpaperview.ScaledWallpaperViewController
import wallpaperview.WallpaperViewController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The live wallpaper. On create it opens the options database and loads the saved locations.
 */
class Wallpaper : WallpaperService() {
    override fun onCreate() {
        super.onCreate()
        NetworkStatus.context = applicationContext
        MpOptionsDatabaseAccess.open(File(filesDir, "options.db").path)
        YoModel.locationManager.start()
    }

    override fun onCreateEngine(): Engine = WallpaperEngine()

    /**
     * Shows the view controller, the scaled one on screens 600dp wide or more, and lays it out on
     * every surface change.
     */
    inner class WallpaperEngine : Engine() {
        private val renderer = Renderer()
        private val inspectorModel = InspectorModel()
        private val surfaceView = GlSurfaceView()
        // Set in the engine's onCreate; reading it before then throws, because it is lateinit.
        lateinit var controller: BaseViewController
            private set

        fun getRenderer(): Renderer = renderer

        fun getInspectorModel(): InspectorModel = inspectorModel

        fun getSurfaceView(): GlSurfaceView = surfaceView

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // For example, a smallest width of 600dp gets ScaledWallpaperViewController, and 599dp
            // gets WallpaperViewController.
            val scaled = resources.configuration.smallestScreenWidthDp >= 600
            controller = if (scaled) ScaledWallpaperViewController(this) else WallpaperViewController(this)
            renderer.getStage().addChild(controller)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            val stage = renderer.getStage()
            // Size and scale are set before layout() so the controller lays out against the new
            // surface; a display density of 2 gives a UI scale of 2.
            stage.setPixelSize(width, height)
            stage.getUiManager().setScale(resources.displayMetrics.density)
            controller.layout()
        }

        override fun onApplyWindowInsets(insets: WindowInsets) {
            super.onApplyWindowInsets(insets)
            // Only the top system-window inset is passed on; the other sides are dropped.
            ScreenInsets.setTopInset(insets.systemWindowInsetTop)
        }
    }
}
