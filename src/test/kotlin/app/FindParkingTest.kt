/*
 * Robolectric UI tests for the pager's map page, run against a backend that AppDriver starts
 * before each test and stops after it. Most tests call openMap, which signs in, launches the pager
 * and waits until the nearby list has three rows and zone 1003 is drawn on the map. The tests then
 * tap and drag the MapView with synthetic MotionEvents and query the features rendered at the
 * pixels of the companion object's points. The shared state is the lateinit pager, which every
 * view helper reads, and downTime, which ties together the touch events of one gesture. Tests that
 * start in create-session use the activity returned by AppDriver.parkHere instead of the pager.
 */
package app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bluelinelabs.conductor.Controller
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.locationcomponent.location
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import parking.reducer.EntryFragment
import zone.detail.ZoneDetailFragment
import java.io.File
import java.time.Duration
import kotlin.math.abs
import core.R as CoreR

/**
 * Finding parking from the pager's map page: zones on the map and in the nearby list, clusters,
 * the search, the zone and POI sheets, and the zone notices and information of create-session.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class FindParkingTest {
    /**
     * Set by openMap, or by poiTapOpensItsSheet after it follows the launcher. Any helper that
     * reads it before then throws.
     */
    private lateinit var pager: Activity

    @Before fun start() { AppDriver.startBackend() }

    @After fun stop() {
        // Only poiTapOpensItsSheet sets this system property, and it lasts for the whole JVM, so
        // it is cleared here after every test.
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY)
        AppDriver.stopBackend()
    }

    @Test fun clustersSplitOnTapAndAMarkerTapSelectsItsZone() {
        openMap()
        AppDriver.screenshot(pager, "map_clusters")
        val zoom = camera().zoom
        // At the opening zoom, the midpoint of zones 1001 and 1002 is where their cluster of two
        // is drawn, as clusterFilterDrawsEachCountOnItsOwnLayer checks.
        tap(pixel(Z1001.mid(Z1002)))
        // A tap on a cluster must zoom the camera in by more than two levels, which is enough to
        // draw each zone on the zone layer by itself.
        assertTrue(AppDriver.idleUntil { camera().zoom > zoom + 2 })
        settle()
        assertEquals(listOf(101L), ids(pixel(Z1001), ZONES))
        assertEquals(listOf(102L), ids(pixel(Z1002), ZONES))
        AppDriver.screenshot(pager, "map_cluster_split")

        tap(pixel(Z1002))
        assertTrue(AppDriver.idleUntil { shown(R.id.zoneDetailName) })
        assertEquals("Trade Street", text(R.id.zoneDetailName))
        // The camera flew to the zone and the zone is highlighted.
        settle()
        // The camera's centre longitude must equal the zone's to within 1e-6 degrees after the
        // fly-to animation has settled.
        assertEquals(Z1002.longitude(), camera().center.longitude(), 1e-6)
        assertEquals(listOf(102L), ids(pixel(Z1002), "selectedZoneLayer"))
        AppDriver.screenshot(pager, "map_zone_selected")
    }

    @Test fun clusterFilterDrawsEachCountOnItsOwnLayer() {
        openMap()
        val cluster = pixel(Z1001.mid(Z1002))
        // At the midpoint no single zone is drawn. There is one feature on cluster-zone-2 with a
        // point_count of 2, and there is nothing on the other cluster layers or the size layer.
        // Zone 1003 stays unclustered.
        assertEquals(listOf<Long>(), ids(cluster, ZONES))
        assertEquals(2.0, features(cluster, "cluster-zone-2").single().getNumberProperty("point_count").toDouble(), 0.0)
        assertTrue(features(cluster, "cluster-zone-0", "cluster-zone-1", "zoneClusterSize").isEmpty())
        assertEquals(listOf(103L), ids(pixel(Z1003), ZONES))
        assertTrue(features(pixel(Z1003), "cluster-zone-0", "cluster-zone-1", "cluster-zone-2").isEmpty())
    }

    @Test fun searchHereAfterADragLoadsTheZonesAroundTheCamera() {
        openMap()
        val button = { pager.findViewById<View>(R.id.searchHereButton) }
        assertTrue(!button().isShown)
        val from = ScreenCoordinate(map().width / 2.0, map().height / 3.0)
        val to = pixel(Z1003)
        // The finger moves by the negative of Z1003's offset from the map centre. For example, if
        // Z1003 is 100 px right of centre, the finger moves 100 px left, and Z1003 ends up near
        // the centre.
        drag(from, ScreenCoordinate(from.x - (to.x - map().width / 2.0), from.y - (to.y - map().height / 2.0)))
        assertTrue(AppDriver.idleUntil { button().isShown })
        AppDriver.screenshot(pager, "map_search_here")
        button().performClick()
        // After the search, the zone nearest the new camera centre heads the list, and the button
        // hides again.
        assertTrue(AppDriver.idleUntil { firstZoneRow() == "zone 1003" })
        assertTrue(!button().isShown)
    }

    @Test @Config(shadows = [ShadowFusedLocationClient::class])
    fun myLocationButtonAsksForLocationThenCentresOnTheDevice() {
        val gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // GPS is enabled and HERE is reported as a fix before the map opens, so the location
        // plugin has a position to centre on.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(gps).simulateLocation(HERE)
        openMap()
        pager.findViewById<View>(R.id.myLocationFAB).performClick()
        val asked = shadowOf(pager).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // The user allows it in the system's dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // A zero-filled array means every permission was granted, because
        // PackageManager.PERMISSION_GRANTED is 0.
        pager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertTrue(AppDriver.idleUntil { map().location.enabled })
        // The map centres on the device's fix.
        settle()
        assertEquals(HERE.latitude, camera().center.latitude(), 1e-6)
        assertEquals(HERE.longitude, camera().center.longitude(), 1e-6)
        AppDriver.screenshot(pager, "map_my_location")
    }

    @Test fun activeSessionIconOpensTheActiveSessionPage() {
        openMap()
        val toolbar = mapPage().findViewById<Toolbar>(R.id.toolbar)
        // performIdentifierAction returns true only when the menu holds this item and handled it.
        // The pager must then move to page 1.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_active_session_screen, 0))
        assertTrue(AppDriver.idleUntil { pages().currentItem == 1 })
    }

    @Test fun nearbyListFiltersSearchesNumbersAndAddressesAndKeepsHistory() {
        openMap()
        AppDriver.screenshot(pager, "map_nearby_list")
        val search = pager.findViewById<EditText>(R.id.searchZonesEditText)
        // Typing a digit filters the loaded zones locally. Only zone 1003 contains "3".
        search.setText("3")
        rows("zone 1003")
        // "Search for …" asks the server: number 1002 is also a zone in Raleigh, out of the map.
        search.setText("1002")
        pager.findViewById<View>(R.id.searchZoneSuggestions).performClick()
        // Two rows with the same number appear: the local zone and the server's result.
        rows("zone 1002", "zone 1002")
        assertTrue(AppDriver.withText(list(), "Fayetteville Street").isNotEmpty())
        AppDriver.screenshot(pager, "map_search_number")

        search.setText("convention")
        // A suggestion shows its address: the convention center's.
        assertTrue(AppDriver.idleUntil { AppDriver.withText(list(), CONVENTION).isNotEmpty() })
        AppDriver.screenshot(pager, "map_search_address")
        row(CONVENTION).performClick()
        // Zones around the picked place: the closed lot is the nearest.
        assertTrue(AppDriver.idleUntil { firstZoneRow() == "zone 1003" })
        // A query with no matches still shows the recent history heading and the convention
        // address picked above.
        search.setText("library")
        assertTrue(AppDriver.idleUntil { AppDriver.withText(list(), pager.getString(R.string.search_recent_history)).isNotEmpty() })
        assertTrue(AppDriver.withText(list(), CONVENTION).isNotEmpty())
        AppDriver.screenshot(pager, "map_search_history")
    }

    @Test fun aServerErrorShowsRetryAndRetryLoadsAgain() {
        openMap()
        // With the backend down, the next load fails.
        AppDriver.stopBackend()
        // A 50 px upward drag is enough to show the search-here button.
        drag(ScreenCoordinate(map().width / 2.0, map().height / 3.0), ScreenCoordinate(map().width / 2.0, map().height / 3.0 - 50))
        assertTrue(AppDriver.idleUntil { pager.findViewById<View>(R.id.searchHereButton).isShown })
        pager.findViewById<View>(R.id.searchHereButton).performClick()
        val retry = pager.findViewById<View>(R.id.retryButton)
        assertTrue(AppDriver.idleUntil(8000) { retry.isShown })
        AppDriver.screenshot(pager, "map_nearby_error")
        AppDriver.startBackend()
        retry.performClick()
        // After the backend restarts, retry must load the three zones again within 8000 ms.
        assertTrue(AppDriver.idleUntil(8000) { zoneRows().size == 3 })
    }

    @Test fun zoneSheetShowsTheZoneAndParkHereOpensCreateSession() {
        openMap()
        row("zone 1001").performClick()
        assertTrue(AppDriver.idleUntil { text(R.id.zoneDetailStatus) == "Open" })
        assertEquals("zone 1001", text(R.id.zoneDetailNumber))
        assertEquals("Tryon Street Garage", text(R.id.zoneDetailName))
        assertEquals("201 S Tryon St, Charlotte", text(R.id.zoneDetailAddress))
        // Only the unit is checked, not the distance value.
        assertTrue(text(R.id.zoneDetailDistance)!!.endsWith("ft"))
        assertEquals("Levels 4 and 5 are reserved for monthly permits.", text(R.id.zoneDetailNotice))
        AppDriver.screenshot(pager, "map_zone_sheet_1001")
        pager.findViewById<View>(R.id.parkHereButton).performClick()
        // Park here starts another activity. followStartedActivity's result is opened, and the
        // test waits until its top controller is an EntryFragment whose state has zone 101
        // selected.
        val a = AppDriver.followStartedActivity()!!
        assertTrue(AppDriver.idleUntil { (AppDriver.topController(a) as? EntryFragment)?.viewModel?.getState()?.value?.selectedZone?.id == 101L })
    }

    @Test fun zoneSheetOpensAgainAfterItIsClosed() {
        openMap()
        row("zone 1003").performClick()
        assertTrue(AppDriver.idleUntil { text(R.id.zoneDetailStatus) == "Closed" })
        // A closed zone disables park here.
        assertTrue(!pager.findViewById<View>(R.id.parkHereButton).isEnabled)
        AppDriver.screenshot(pager, "map_zone_sheet_closed")
        pager.findViewById<View>(R.id.zoneDetailCloseButton).performClick()
        // Closing the sheet removes its views, so the name view is looked up as null rather than
        // checked as hidden.
        assertTrue(AppDriver.idleUntil { pager.findViewById<View>(R.id.zoneDetailName) == null })
        row("zone 1003").performClick()
        assertTrue(AppDriver.idleUntil { text(R.id.zoneDetailName) == "Stonewall Lot" })
        pager.findViewById<View>(R.id.zoneDetailCloseButton).performClick()
        assertTrue(AppDriver.idleUntil { pager.findViewById<View>(R.id.zoneDetailName) == null })
        // The sheet must be closed and the camera settled before the tap, so that tap passes its
        // sheet check and hits the zone's drawn pixel.
        settle()
        tap(pixel(Z1003))
        assertTrue(AppDriver.idleUntil { text(R.id.zoneDetailName) == "Stonewall Lot" })
    }

    @Test fun poiTapOpensItsSheet() {
        // The values file holds two keys. One is a FeatureCollection of three POIs: two arenas and
        // a shop. The other is a legend that maps each POI type to a title.
        val values = File.createTempFile("remote-settings", ".json").apply {
            writeText(org.json.JSONObject(mapOf(
                "mapbox_poi_json" to """{"type":"FeatureCollection","features":[
                    {"type":"Feature","geometry":{"type":"Point","coordinates":[-80.8300,35.2330]},"properties":{"name":"Spectrum Center","type":"arena","description":"Event parking fills early."}},
                    {"type":"Feature","geometry":{"type":"Point","coordinates":[-80.8520,35.2400]},"properties":{"name":"Knights Stadium","type":"arena"}},
                    {"type":"Feature","geometry":{"type":"Point","coordinates":[-80.8515,35.2404]},"properties":{"name":"Stadium Shop","type":"shop"}}]}""",
                "map_legend_poi_json" to """[{"type":"arena","title":"Arenas"},{"type":"shop","title":"Shops"}]"""
            )).toString())
            deleteOnExit()
        }
        // The file's path is published under this property before the launcher starts. stop()
        // clears it.
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values.path)
        AppDriver.signIn("finder@example.com")
        // The launcher loads the remote settings; the user accepts the terms and the pager opens.
        var shown: Activity = AppDriver.launch(SplashActivity::class.java)
        var accepted = false
        // Up to four hops. Each hop runs followClock until the next activity starts, and the loop
        // stops once the pager is shown. The accept button is clicked at most once, which the
        // accepted flag guards.
        repeat(4) {
            val current = shown
            if (current !is PagerActivity) shown = followClock {
                val accept = (AppDriver.topController(current) as? Controller)?.view?.findViewById<LoadingButton>(R.id.loadingButton)
                if (!accepted && accept?.isShown == true) accept.button.performClick().also { accepted = true }
            }
        }
        // The cast fails if the pager was not reached within the four hops.
        pager = shown as PagerActivity
        showMapPage()
        AppDriver.screenshot(pager, "map_pois")
        val spectrum = Point.fromLngLat(-80.8300, 35.2330)
        // The Spectrum Center POI must be rendered on the POI layer at its own pixel before the
        // tap.
        assertEquals("Spectrum Center", features(pixel(spectrum), "poiLayerId").single().getStringProperty("name"))
        tap(pixel(spectrum))
        assertTrue(AppDriver.idleUntil { shown(R.id.poiDetailName) })
        assertEquals("Spectrum Center", text(R.id.poiDetailName))
        // The POI's type "arena" is shown as "Arenas", its title in the legend.
        assertEquals("Arenas", text(R.id.poiDetailType))
        assertEquals("Event parking fills early.", text(R.id.poiDetailDescription))
        AppDriver.screenshot(pager, "map_poi_sheet")
    }

    @Test fun zoneInformationFromANoticeAndFromTheHeaderButton() {
        AppDriver.signIn("finder@example.com")
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1001")
        // Only a visible view with the notice text counts, because other copies of the text can
        // exist in the hierarchy.
        val notice = { AppDriver.withText(a.window.decorView, "Levels 4 and 5 are reserved for monthly permits.").firstOrNull { it.isShown } }
        assertTrue(AppDriver.idleUntil { notice() != null })
        notice()!!.performClick()
        assertTrue(AppDriver.idleUntil { AppDriver.topController(a) is ZoneDetailFragment && AppDriver.withText(controllerView(a), "Tryon Street Garage").isNotEmpty() })
        AppDriver.screenshot(a, "zone_info")
        // Back returns to the EntryFragment. The test waits for the info button to have a click
        // listener, because a click any earlier could do nothing.
        a.onBackPressed()
        assertTrue(AppDriver.idleUntil { AppDriver.topController(a) is EntryFragment && controllerView(a).findViewById<View>(R.id.infoButton)?.hasOnClickListeners() == true })
        controllerView(a).findViewById<View>(R.id.infoButton).performClick()
        assertTrue(AppDriver.idleUntil { AppDriver.topController(a) is ZoneDetailFragment })
    }

    @Test fun zoneNoticesShowInTheRibbonByKind() {
        AppDriver.signIn("finder@example.com")
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1001")
        // The three ribbons are checked in order: success for the zone's default notice, warn for
        // space 7's notice, and error for the closed lot's notice.
        ribbon(a, "Levels 4 and 5 are reserved for monthly permits.", R.color.success, "ribbon_default")
        enter(a, R.id.hiddenSpaceText, "7")
        ribbon(a, "Space 7 is for compact cars only.", R.color.warn, "ribbon_warning")
        // A new zone: the closed lot shows its required notices as errors.
        assertTrue(AppDriver.idleUntil { controllerView(a).findViewById<View>(R.id.zoneText)?.isShown == true })
        // The zone field opens an AlertDialog, and its positive button is clicked to confirm
        // changing the zone before the hidden zone field appears.
        controllerView(a).findViewById<View>(R.id.zoneText).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.idleUntil { controllerView(a).findViewById<View>(R.id.hiddenZoneText) != null })
        enter(a, R.id.hiddenZoneText, "1003")
        ribbon(a, "This lot is closed until further notice.", R.color.error, "ribbon_error")
    }

    /** Waits for the ribbon item with [message], checks its look and draws it. */
    private fun ribbon(a: Activity, message: String, accent: Int, screen: String) {
        // Matches only a visible TextView with exactly this message. The cast fails if the match
        // is another kind of view.
        val item = { AppDriver.withText(a.window.decorView, message).firstOrNull { it.isShown } as TextView? }
        // Earlier items leave when their time is up.
        assertTrue(AppDriver.idleUntil(8000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); item() != null })
        AppDriver.screenshot(a, screen)
        val ribbon = item()!!
        assertEquals(ContextCompat.getColor(a, R.color.onAccent), ribbon.currentTextColor)
        // Index 0 of the relative drawables is the start icon. It must exist and have a positive
        // intrinsic size, or createBitmap throws.
        val icon = ribbon.compoundDrawablesRelative[0]
        val bitmap = Bitmap.createBitmap(icon.intrinsicWidth, icon.intrinsicHeight, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, bitmap.width, bitmap.height)
        icon.draw(Canvas(bitmap))
        // The icon is drawn into its own bitmap and every pixel is read. At least one pixel must
        // equal the accent colour exactly.
        val colours = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue(colours.contains(ContextCompat.getColor(a, accent)))
    }

    /**
     * Waits for the field, sets its text and sends IME_ACTION_DONE, so the field's editor-action
     * handler runs as it would for the keyboard's done key.
     */
    private fun enter(a: Activity, field: Int, text: String) {
        assertTrue(AppDriver.idleUntil { controllerView(a).findViewById<View>(field) != null })
        controllerView(a).findViewById<EditText>(field).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
    }

    /**
     * Fails if the top controller is not a Controller or has no view yet.
     */
    private fun controllerView(a: Activity) = (AppDriver.topController(a) as Controller).view!!

    /** Signs in, opens the pager and swipes to its map page, with the zones loaded. */
    private fun openMap() {
        AppDriver.signIn("finder@example.com")
        pager = AppDriver.launch(PagerActivity::class.java)
        showMapPage()
    }

    private fun showMapPage() {
        // ViewPager2 needs its adapter before setCurrentItem takes effect. Page 0, the map, is
        // shown without a smooth scroll.
        assertTrue(AppDriver.idleUntil { pages().adapter != null })
        pages().setCurrentItem(0, false)
        // Both the list (three rows) and the map layer (zone 1003 drawn) must have loaded before
        // any test taps or queries.
        assertTrue(AppDriver.idleUntil(8000) { zoneRows().size == 3 && ids(pixel(Z1003), ZONES).isNotEmpty() })
        settle()
    }

    /** Lets the clock run past the map's animations. */
    private fun settle() {
        // This runs 30 steps of 50 ms, which advances the main looper by 1.5 s in all.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        AppDriver.idleUntil(300)
    }

    /** The next activity the app starts, running the clock (the launcher's animation). */
    private fun followClock(meanwhile: () -> Unit = {}): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: android.content.Intent? = null
        // Polls in 50 ms steps, up to 15000 ms, and runs meanwhile on each step. It stops at the
        // first intent the application started. The !! fails if none came.
        AppDriver.idleUntil(15000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            meanwhile()
            app.nextStartedActivity?.also { intent = it } != null
        }
        @Suppress("UNCHECKED_CAST")
        return AppDriver.launch(Class.forName(intent!!.component!!.className) as Class<Activity>, intent)
    }

    private fun pages() = pager.findViewById<ViewPager2>(CoreR.id.pager)

    /**
     * FragmentStateAdapter tags each page's fragment "f" plus its item id. With default ids, "f0"
     * is page 0, the map.
     */
    private fun mapPage() = (pager as FragmentActivity).supportFragmentManager.findFragmentByTag("f0")!!.requireView()

    private fun map() = find(mapPage())!!

    private fun camera() = map().getMapboxMap().cameraState

    /**
     * Depth-first search that returns the first MapView found under v, or null.
     */
    private fun find(v: View): MapView? = when (v) {
        is MapView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Returns the point's screen position in the MapView's own coordinates. Its result is valid
     * only for the current camera.
     */
    private fun pixel(point: Point) = map().getMapboxMap().pixelForCoordinate(point)

    private fun features(at: ScreenCoordinate, vararg layers: String): List<Feature> {
        var found = listOf<Feature>()
        // The layer list limits the query, and the filter is null. found is returned as the
        // callback left it, so the callback must have run before return, or the result is empty.
        map().getMapboxMap().queryRenderedFeatures(RenderedQueryGeometry(at), RenderedQueryOptions(layers.toList(), null)) {
            found = it.value!!.map { q -> q.feature }
        }
        return found
    }

    /**
     * Reads each feature's numeric id property as a Long. The zone layer holds 101, 102 and 103
     * for the companion points.
     */
    private fun ids(at: ScreenCoordinate, vararg layers: String) = features(at, *layers).map { it.getNumberProperty("id").toLong() }

    /** A tap on the map where a user sees it: above the sheets. */
    private fun tap(at: ScreenCoordinate) {
        // top is the highest window y of any shown sheet. minOf throws if no sheet is shown.
        val top = listOf(R.id.nearbyZonesBottomSheetContainer, R.id.bottomSheetContainer)
            .mapNotNull { pager.findViewById<View>(it)?.takeIf { v -> v.isShown && v.height > 0 } }
            .minOf { IntArray(2).also { xy -> it.getLocationInWindow(xy) }[1] }
        val mapTop = IntArray(2).also { map().getLocationInWindow(it) }[1]
        // The tap must land above that sheet and inside the map. For example, if the map starts at
        // window y 0 and a sheet starts at y 900, a tap at y 950 fails.
        assertTrue("tap at $at is under a sheet", mapTop + at.y < top && at.y > 0)
        touch(MotionEvent.ACTION_DOWN, at, 0)
        // The up event comes 40 ms after the down event at the same point, so the map reads it as
        // a tap, not a drag.
        touch(MotionEvent.ACTION_UP, at, 40)
        AppDriver.idleUntil(300)
    }

    private fun drag(from: ScreenCoordinate, to: ScreenCoordinate) {
        touch(MotionEvent.ACTION_DOWN, from, 0)
        // Ten moves, each at i/10 of the way and 20 ms apart, then an up event at 240 ms. For
        // example, a drag from (200, 300) to (200, 250) moves first to (200, 295).
        for (i in 1..10) {
            touch(MotionEvent.ACTION_MOVE, ScreenCoordinate(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10), i * 20L)
        }
        touch(MotionEvent.ACTION_UP, to, 240)
        AppDriver.idleUntil(300)
    }

    /**
     * Set by each ACTION_DOWN and reused by the later events of the same gesture, so every gesture
     * must start with a down event.
     */
    private var downTime = 0L

    private fun touch(action: Int, at: ScreenCoordinate, after: Long) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        // The event time is the down time plus the offset. Meta state is 0.
        val event = MotionEvent.obtain(downTime, downTime + after, action, at.x.toFloat(), at.y.toFloat(), 0)
        map().dispatchTouchEvent(event)
        event.recycle()
    }

    private fun list() = pager.findViewById<RecyclerView>(R.id.recyclerNearbyZones)

    /**
     * Only children currently laid out are read, in child order. A row without a number view is
     * skipped, and a missing list gives an empty list.
     */
    private fun zoneRows(): List<String> = list()?.let { l ->
        (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<TextView>(R.id.nearbyZoneNumber)?.text?.toString() }
    } ?: emptyList()

    private fun firstZoneRow() = zoneRows().firstOrNull()


    private fun rows(vararg expected: String) {
        // The wait's result is ignored, so on a timeout the assertion below fails and shows the
        // expected and actual lists.
        AppDriver.idleUntil { zoneRows() == expected.toList() }
        assertEquals(expected.toList(), zoneRows())
    }

    /** The list row showing [text]. */
    private fun row(text: String): View {
        // Takes the first visible match and climbs its parents until it reaches the list's direct
        // child, the row that takes the click. first throws if nothing matches.
        var row = AppDriver.withText(list(), text).first { it.isShown }
        while (row.parent !== list()) row = row.parent as View
        return row
    }

    private fun shown(id: Int) = pager.findViewById<View>(id)?.isShown == true

    private fun text(id: Int) = pager.findViewById<TextView>(id)?.text?.toString()

    /**
     * The midpoint is the plain mean of longitudes and latitudes, which is close enough for points
     * a few hundred metres apart.
     */
    private fun Point.mid(other: Point) = Point.fromLngLat((longitude() + other.longitude()) / 2, (latitude() + other.latitude()) / 2)

    private companion object {
        // ZONES is the layer the zones are drawn on, and CONVENTION is the convention center's
        // address as search suggestions show it. Z1001 to Z1003 are the drawn positions of zones
        // 101 to 103.
        const val ZONES = "zoneLayerId"
        const val CONVENTION = "501 S College St"
        val Z1001: Point = Point.fromLngLat(-80.8455, 35.2258)
        val Z1002: Point = Point.fromLngLat(-80.8427, 35.2279)
        val Z1003: Point = Point.fromLngLat(-80.842, 35.2209)
        /** The device's fix, a few streets from the zones. */
        val HERE = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.2301; longitude = -80.8390; accuracy = 5f; time = System.currentTimeMillis() }
    }
}
