import inspector.WallpaperInspector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * Starts the wallpaper as the host would, on a 1080x1920 screen at density 2 with a 48 pixel top
 * inset, and prints where its parts were laid out (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "xhdpi")
class StartWallpaper {
    @Test
    fun start() {
        // Saved before the service is created, so its start() loads this home.
        saveHomeLocation()

        // The inset is applied before the surface change, so the first layout already sees it.
        val engine = startWallpaper(topInset = 48)
        engine.onSurfaceChanged(engine.surfaceHolder, 0, 1080, 1920)
        val view = engine.controller
        println("view: ${view.javaClass.simpleName} ${view.getWidth()}x${view.getHeight()}")
        // single() fails unless the overlay holds exactly one inspector.
        println("inspector: ${view.getOverlay().children.filterIsInstance<WallpaperInspector>().single()}")
        println("info panel: ${view.getInfoPanel()}")
        println("spinner: ${view.getSpinner()}")
        println("terrain: ${view.getTerrain()}")
        println("frames asked for: ${engine.getSurfaceView().frameRequests}")
    }
}
