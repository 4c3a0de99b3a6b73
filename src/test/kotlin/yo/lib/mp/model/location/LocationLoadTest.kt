/*
 * Loads locations from a temporary options database that setUp seeds. The records are London (1),
 * its district Camden (2, city 1), an unparsable record (3), Paris (4) and a district whose city 9
 * is not stored (5), with the home set to 2. The tests run LocationManagerLoadTask under its
 * default and HOME policies, and LocationInfoDbLoadTask directly, and then check
 * LocationInfoCache. The cache is a shared object, so setUp clears it before each test.
 */
package yo.lib.mp.model.location

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import rs.lib.mp.task.Task
import runMainUntil
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LocationLoadTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        MpOptionsDatabaseAccess.open(File(folder.root, "options.db").path)
        val db = MpOptionsDatabaseAccess.getDb()
        db.locationQueries.insertLocation("1", """{"id":"1","name":"London"}""")
        db.locationQueries.insertLocation("2", """{"id":"2","name":"Camden","cityId":"1"}""")
        db.locationQueries.insertLocation("3", "not a location")
        db.locationQueries.insertLocation("4", """{"id":"4","name":"Paris"}""")
        db.locationQueries.insertLocation("5", """{"id":"5","name":"Nowhere","cityId":"9"}""")
        db.jsonMapQueries.insertOrReplace("location", """{"home":"2"}""")
        LocationInfoCache.clear()
    }

    /**
     * Starts the task and runs the main looper until it finishes.
     */
    private fun <T : Task> T.run(): T = apply {
        start()
        runMainUntil { isFinished }
    }

    @Test
    fun allLoadsEveryParsableRecordAndTheHome() {
        val manager = LocationManager()
        LocationManagerLoadTask(manager).run()
        // The home id comes from the json_map "location" entry.
        assertEquals("2", manager.resolveHomeId())
        assertEquals("London", LocationInfoCache.getOrNull("1")!!.serverInfo.name)
        // The district's cityInfo points to its city, id 1.
        assertEquals("1", LocationInfoCache.getOrNull("2")!!.cityInfo!!.id)
        assertNotNull(LocationInfoCache.getOrNull("4"))
        // Record 3 is not JSON, so it is left out of the cache while the other records still load.
        assertNull(LocationInfoCache.getOrNull("3"))
        // The loading flag is reset once the load ends.
        assertFalse(LocationInfoCache.loading)
    }

    @Test
    fun homeLoadsOnlyTheHomeAndRestoresThePendingHomeFlag() {
        val manager = LocationManager()
        manager.requestDelta().home = true
        val task = LocationManagerLoadTask(manager)
        task.infoLoadPolicy = LocationManagerLoadTask.InfoLoadPolicy.HOME
        task.run()
        // The home flag set before the load is still set after it.
        assertTrue(manager.delta!!.home)
        assertEquals("Camden", LocationInfoCache.getOrNull("2")!!.serverInfo.name)
        // Under HOME only the home, Camden, is cached, so Paris is missing.
        assertNull(LocationInfoCache.getOrNull("4"))
    }

    @Test
    fun infoLoadTaskLoadsADistrictWithItsCity() {
        var info: LocationInfo? = null
        val task = LocationInfoDbLoadTask("2")
        task.setOnFinishCallbackFun { info = task.info }
        task.run()
        assertNull(task.error)
        // The district's cityInfo is the same object that is cached for id 1.
        assertSame(LocationInfoCache.getOrNull("1"), info!!.cityInfo)
        assertSame(info, LocationInfoCache.getOrNull("2"))
    }

    @Test
    fun infoLoadTaskEndsWithoutInfoOrWithError() {
        val unknown = LocationInfoDbLoadTask("42").run()
        // An unknown id finishes without an error and caches nothing.
        assertNull(unknown.error)
        assertNull(LocationInfoCache.getOrNull("42"))
        val orphan = LocationInfoDbLoadTask("5").run()
        // A district whose city is not stored ends with an error, and the district is not cached.
        assertNotNull(orphan.error)
        assertNull(LocationInfoCache.getOrNull("5"))
    }
}
