import android.app.WallpaperColors
import android.content.Intent
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.RectF
import android.os.Binder
import android.os.Looper
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.WindowInsets
import android.view.WindowManager
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.wallpaper.Wallpaper

/**
 * Runs the main looper, as the host would, until [done] holds; fails after ten seconds.
 */
fun runMainUntil(done: () -> Boolean) {
    // Ten seconds from now; check() fails the test once it is passed.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the work posted to the main looper, where background tasks hand back their results.
        shadowOf(Looper.getMainLooper()).idle()
        // Gives background threads time to post before the next check.
        Thread.sleep(5)
    }
}

/**
 * Saves London, id 1, as the home location, as an earlier run of the app would have left it in
 * the options database of the app's files folder.
 */
fun saveHomeLocation() {
        // Opening here creates the schema, so the inserts succeed; the service's own open() later
        // finds the file at its version and leaves it.
        MpOptionsDatabaseAccess.open(File(RuntimeEnvironment.getApplication().filesDir, "options.db").path)
        MpOptionsDatabaseAccess.getDb().locationQueries.insertLocation("1", """{"id":"1","name":"London"}""")
        MpOptionsDatabaseAccess.getDb().jsonMapQueries.insertOrReplace("location", """{"home":"1"}""")
}

/**
 * The host's part: creates the wallpaper service, waits for its locations to load, attaches an
 * engine through the service's binder and gives the window [topInset].
 */
fun startWallpaper(topInset: Int = 0): Wallpaper.WallpaperEngine {
    val service = Robolectric.buildService(Wallpaper::class.java).create().get()
    // Waits for the manager's loadTask to be reset to null before an engine is attached.
    runMainUntil { YoModel.locationManager.loadTask == null }
    var attached: IWallpaperEngine? = null
    val connection = object : IWallpaperConnection.Stub() {
        override fun attachEngine(engine: IWallpaperEngine, displayId: Int) {
            attached = engine
        }
        override fun engineShown(engine: IWallpaperEngine) {}
        override fun setWallpaper(name: String?) = null
        override fun onWallpaperColorsChanged(colors: WallpaperColors?, displayId: Int) {}
        override fun onLocalWallpaperColorsChanged(area: RectF?, colors: WallpaperColors?, displayId: Int) {}
    }
    // Binding with SERVICE_INTERFACE returns the service's wallpaper binder; attach() has it
    // create an engine and report it through attachEngine.
    IWallpaperService.Stub.asInterface(service.onBind(Intent(WallpaperService.SERVICE_INTERFACE)))
        .attach(connection, Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 0, 0, Rect(), 0)
    // The engine is reported through the main looper, so the loop has to run it.
    runMainUntil { attached != null }
    // Reads the engine through the reflected field mEngine of the attached object.
    val engine = ReflectionHelpers.getField<Wallpaper.WallpaperEngine>(attached, "mEngine")
    // Only the top side is set; the others stay 0.
    engine.onApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, topInset, 0, 0)).build())
    return engine
}
