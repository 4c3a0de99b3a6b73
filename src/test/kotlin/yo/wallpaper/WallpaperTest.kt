/*
 * Robolectric tests that start the wallpaper engine, feed it surface sizes through
 * onSurfaceChanged and check the resulting layout of the view controller, overlay inspector, info
 * panel, terrain and landscape view. Each test calls onSurfaceChanged before reading sizes or
 * positions. The frame counter on the surface view shows whether a layout asked for a render.
 */
package yo.wallpaper

import inspector.WallpaperInspector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import saveHomeLocation
import smallinspector.SmallInspector
import startWallpaper
import wallpaperview.ScaledWallpaperViewController
import wallpaperview.WallpaperViewController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WallpaperTest {
    @Test
    fun serviceStartsLoadsASavedLocationAndLaysOutTheSurface() {
        // The home location is saved before the engine starts, so the engine resolves it to id "1"
        // with its cached name.
        saveHomeLocation()
        val engine = startWallpaper()
        assertEquals("1", YoModel.locationManager.resolveHomeId())
        assertEquals("London", LocationInfoCache.getOrNull("1")!!.serverInfo.name)
        engine.onSurfaceChanged(engine.surfaceHolder, 0, 1080, 1920)
        val controller = engine.controller as WallpaperViewController
        assertEquals(1080f, controller.getWidth())
        assertEquals(1920f, engine.getRenderer().getScene().getController().getLandscapeView().getHeight())
        // frameRequests counts requestRender calls, so exactly one layout pass must ask for
        // exactly one frame.
        assertEquals(1, engine.getSurfaceView().frameRequests)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun fullSizeLayoutPlacesInspectorAndInfoPanelAndHidesTerrainInLandscape() {
        val engine = startWallpaper(topInset = 48)
        engine.onSurfaceChanged(engine.surfaceHolder, 0, 1080, 1920)
        val controller = engine.controller
        val inspector = controller.getOverlay().children.filterIsInstance<WallpaperInspector>().single()
        // scale 2: padding 5, offset 48 + 5 + 112.5; the collapsed inspector is 28 tall
        assertEquals(listOf(5f, 165f, 1070f, 28f), listOf(inspector.getX(), inspector.getY(), inspector.getWidth(), inspector.getHeight()))
        // 540 is half of the 1080 surface width.
        assertEquals(listOf(540f, 198.5f), listOf(controller.getInfoPanel().getX(), controller.getInfoPanel().getY()))
        assertSame(controller.contentLayer, controller.getTerrain().parent)
        // The landscape stub puts terrain at 0.8 of the view height: 1920 × 0.8 = 1536.
        assertEquals(1536f, controller.getTerrain().getY())
        // The content layer moves up by the 48 top inset.
        assertEquals(-48f, controller.contentLayer.getY())

        // Swapping to 1920 × 1080 on the same engine must detach and hide the terrain without
        // adding a second inspector.
        engine.onSurfaceChanged(engine.surfaceHolder, 0, 1920, 1080)
        assertNull(controller.getTerrain().parent)
        assertFalse(controller.getTerrain().isVisible())
        assertEquals(0f, controller.contentLayer.getY())
        assertEquals(1, controller.getOverlay().children.filterIsInstance<WallpaperInspector>().size)
    }

    @Test
    @Config(qualifiers = "sw600dp-xhdpi")
    fun scaledLayoutRightAlignsInspectorAndSkipsSceneForZeroStage() {
        val engine = startWallpaper()
        // A 0 × 0 surface must request no frame and leave the landscape width at 0.
        engine.onSurfaceChanged(engine.surfaceHolder, 0, 0, 0)
        val controller = engine.controller as ScaledWallpaperViewController
        assertEquals(0, engine.getSurfaceView().frameRequests)
        assertEquals(0f, engine.getRenderer().getScene().getController().getLandscapeView().getWidth())

        engine.onSurfaceChanged(engine.surfaceHolder, 0, 1600, 2560)
        val inspector = controller.getOverlay().children.filterIsInstance<SmallInspector>().single()
        // The inspector's right edge must sit 20 from the 1600 edge, within a tolerance of 1.
        assertEquals(1600f - 20f, inspector.getX() + inspector.getWidth(), 1f)
        assertEquals(180f, inspector.getY())
        assertTrue(controller.getTerrain().isVisible())
        assertEquals(1, engine.getSurfaceView().frameRequests)
    }
}
