/*
 * Drives SelvivanMainActivity and TourListActivity against the StubServer that AppTest sets up,
 * checking the header, the tour lists, nearby guides and search. The helpers take the header
 * binding from the main list's adapter at position 0 and collect tour names by keeping only String
 * items. They open a list screen by clicking a header button and building the activity that
 * Robolectric recorded as started. Tests set preferences, cached media or locations before
 * building the activity, and waitUntil idles the main looper while server answers arrive.
 */
package com.selvivan

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import com.selvivan.common.DateUtil
import com.selvivan.common.HistoryEntry
import com.selvivan.geodata.LifecycleAwareLocationUpdatesProvider.Companion.SINGLE_LOCATION_TIMEOUT_MILLIS
import com.selvivan.resource.CachedMedia
import com.selvivan.resource.MediaType
import com.selvivan.tour.TourId
import com.selvivan.tour.ui.lists.TourListActivity
import com.selvivan.user.UserId
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {

    /**
     * The shadowed LocationManager lets tests set last known fixes, enable or disable providers
     * and feed location updates.
     */
    private val manager = context.getSystemService(LocationManager::class.java)!!

    private val locations = shadowOf(manager)

    private fun main() = Robolectric.buildActivity(SelvivanMainActivity::class.java).setup().get()

    private fun header(a: SelvivanMainActivity) =
        ((a.mainView as ListView).adapter.getView(0, null, null) as SelvivanHomeHeaderView).binding

    /**
     * Header and other non-String items are dropped, leaving only tour names.
     */
    private fun names(l: ListView) = (0 until l.adapter.count).map { l.adapter.getItem(it) }.filterIsInstance<String>()

    /**
     * Child 0 of the list screen's frame is its ListView; the empty text is child 1.
     */
    private fun list(t: TourListActivity) = (t.mainView as ViewGroup).getChildAt(0) as ListView

    /**
     * Robolectric only records the intent that a click starts, so it is built into an activity
     * here by hand.
     */
    private fun open(a: SelvivanMainActivity, b: Button): TourListActivity {
        b.performClick()
        return Robolectric.buildActivity(TourListActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
    }

    /**
     * The age is subtracted from now, so an age of 60_000 makes a fix one minute old.
     */
    private fun fix(provider: String, lat: Double, lon: Double, age: Long = 0) =
        Location(provider).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() - age }

    @Test
    fun startsWithLogoHeaderAndDefaultToursAndWelcomesNewUsersOnly() {
        val c = Robolectric.buildActivity(SelvivanMainActivity::class.java).setup()
        val a = c.get()
        assertTrue(a.supportActionBar!!.displayOptions and ActionBar.DISPLAY_USE_LOGO != 0)
        header(a) // the header view sits above the list
        waitUntil { names(a.mainView as ListView) == listOf("Berlin Wall Trail", "Kreuzberg Street Art", "Ringstrasse Architecture", "Alfama Old Town") }
        // A new user gets the welcome page under the server's base url.
        assertEquals(server.baseUrl + "appWelcome", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        preferences.setNoLoginWanted()
        // After opting out of login, pausing and resuming starts no further activity.
        c.pause().resume()
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun ownGuidesShowOnceLoggedInAndListTheUsersTours() {
        // Opting out first keeps the welcome page from opening on start.
        preferences.setNoLoginWanted()
        val a = main()
        val own = header(a).ownGuides
        assertEquals(View.GONE, own.visibility)
        preferences.storeLoginData("anna", "anna-secret", UserId("1"))
        // The visibility change needs the main looper to run before it shows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, own.visibility)
        val t = open(a, own)
        assertEquals(msg(R.string.home_own_guides), t.supportActionBar!!.title)
        waitUntil { names(list(t)) == listOf("Berlin Wall Trail", "Ringstrasse Architecture", "Belem Riverside") }
    }

    @Test
    fun likedLastViewedAndDownloadedListsShowTheirToursOrSayWhyNot() {
        preferences.storeLoginData("anna", "anna-secret", UserId("1"))
        // Tour 5 is viewed twice, so the last-viewed list shows it once, ahead of tour 1.
        preferences.replaceTourHistory(listOf("5", "1", "5").map { HistoryEntry(TourId(it), DateUtil.now()) })
        runBlocking {
            // Three images for tours 6, 3 and 6; the index keeps each url distinct.
            listOf("6", "3", "6").forEachIndexed { i, id ->
                CachedMedia.create("${server.baseUrl}media/$i.png", ByteArray(1).inputStream(), TourId(id), MediaType.IMAGE, context)
            }
        }
        val a = main()
        val h = header(a)
        fun shows(b: Button, vararg tours: String) = open(a, b).let { t -> waitUntil { names(list(t)) == tours.toList() } }
        shows(h.likedTours, "Kreuzberg Street Art", "Alfama Old Town")
        shows(h.lastViewed, "Alfama Old Town", "Berlin Wall Trail")
        shows(h.downloadedGuides, "Belem Riverside", "Ringstrasse Architecture")

        // With no history, no server call happens and the list shows its empty text.
        preferences.removeTourHistory()
        val empty = list(open(a, h.lastViewed))
        waitUntil { empty.emptyView?.visibility == View.VISIBLE }
        assertEquals(msg(R.string.tour_list_empty), (empty.emptyView as TextView).text)

        // With the server address switched to one the test expects to fail, the liked list fails
        // to load; the header stays visible once its first inner view is gone.
        preferences.setAlternativeServer("http://127.0.0.1:1/")
        val failed = open(a, h.likedTours).headerView!!
        waitUntil { (failed.getChildAt(0) as ViewGroup).getChildAt(0).visibility == View.GONE }
        assertEquals(View.VISIBLE, failed.visibility)
    }

    @Test
    fun nearbyGuidesAskForPermissionThenListTheNearestToursFirst() {
        val a = main()
        val nearby = header(a).nearbyGuides
        nearby.performClick()
        val request = shadowOf(a).lastRequestedPermission
        // Denying both requested permissions leads to the no-location toast.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(msg(R.string.main_no_location), ShadowToast.getTextOfLatestToast())

        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 38.69, -9.21))
        nearby.performClick()
        // Both permissions are granted in the shadow application and in the callback result, with
        // a GPS last known fix in place.
        shadowOf(context as Application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        waitUntil { names(a.mainView as ListView).firstOrNull() == "Belem Riverside" }
    }

    @Test
    fun searchListsMatchingToursAndPutsTheQueryFirstInLastSearches() {
        preferences.addLastSearch("rome")
        val a = main()
        val input = header(a).searchInput
        fun search(query: String) = input.run { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The query is stored as typed, keeping spaces and case, and goes before older searches.
        search(" HISTORY ")
        waitUntil { names(a.mainView as ListView) == listOf("Berlin Wall Trail", "Ringstrasse Architecture", "Alfama Old Town") }
        assertEquals(listOf(" HISTORY ", "rome"), preferences.getLastSearches())
        // A blank query is not added to the last searches.
        search(" ")
        assertEquals(2, preferences.getLastSearches().size)

        // With a failing server, a search ends in a long toast.
        preferences.setAlternativeServer("http://127.0.0.1:1/")
        search("art")
        waitUntil { ShadowToast.getLatestToast()?.duration == Toast.LENGTH_LONG }
    }

    @Test
    fun locationFallsBackFromRecentFixToGpsToNetworkToStaleFixToNone() {
        shadowOf(context as Application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val a = main()
        fun near(first: String, meanwhile: () -> Unit = {}) {
            a.showNearGuidesAsList()
            meanwhile()
            waitUntil { names(a.mainView as ListView).firstOrNull() == first }
        }
        fun forget() = manager.allProviders.forEach { locations.setLastKnownLocation(it, null) }
        val stale = fix(NETWORK_PROVIDER, 48.2049, 16.37, 60_000)
        // A fresh network fix is used directly.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 38.69, -9.21))
        near("Belem Riverside")

        // A minute-old fix is passed over in favour of the GPS update that arrives meanwhile.
        locations.setLastKnownLocation(NETWORK_PROVIDER, stale)
        near("Berlin Wall Trail") { locations.simulateLocation(fix(GPS_PROVIDER, 52.53, 13.39)) }

        // With nothing known, the looper is advanced by the single-fix timeout before a network
        // update arrives, and that update is used.
        forget()
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        near("Alfama Old Town") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SINGLE_LOCATION_TIMEOUT_MILLIS))
            locations.simulateLocation(fix(NETWORK_PROVIDER, 38.71, -9.13))
        }

        // With both providers off, the stale fix is the only one left, and it is used.
        forget()
        locations.setLastKnownLocation(NETWORK_PROVIDER, stale)
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        near("Ringstrasse Architecture")

        // With no fix at all, the no-location toast shows.
        forget()
        a.showNearGuidesAsList()
        assertEquals(msg(R.string.main_no_location), ShadowToast.getTextOfLatestToast())
    }
}
