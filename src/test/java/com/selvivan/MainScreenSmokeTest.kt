package com.selvivan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.CallbackManager
import com.selvivan.common.PreferencesStore
import com.selvivan.common.ui.PhotoViewActivity
import com.selvivan.common.ui.PreferencesActivity
import com.selvivan.resource.ImageResource
import com.selvivan.stubserver.StubServer
import com.selvivan.tour.ui.lists.ListType
import com.selvivan.tour.ui.lists.TourListActivity
import com.selvivan.user.ui.LoginActivity
import com.selvivan.user.ui.LoginFragment
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenSmokeTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // The store is a singleton; each test has a new application.
        PreferencesStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server = StubServer.start()
        PreferencesStore.getInstance(context).apply {
            setUseMainServer(false)
            setAlternativeServer(server.baseUrl)
            setNoLoginWanted()
        }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("condition not met in time", condition())
    }

    private fun tourNames(list: ListView): List<String> {
        val adapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    @Test
    fun mainScreenListsDefaultToursThenSearchResultsThenNearTours() {
        val activity = Robolectric.buildActivity(SelvivanMainActivity::class.java).setup().get()
        val list = activity.mainView as ListView
        assertEquals(1, list.headerViewsCount)

        waitUntil { tourNames(list).isNotEmpty() }
        assertEquals(listOf("Berlin Wall Trail", "Kreuzberg Street Art", "Ringstrasse Architecture", "Alfama Old Town"), tourNames(list))

        activity.performSearchForCityOrKeyword(" vienna ")
        waitUntil { tourNames(list).size == 2 }
        assertEquals(setOf("Ringstrasse Architecture", "Coffee Houses of Vienna"), tourNames(list).toSet())
        assertEquals(" vienna ", PreferencesStore.getInstance(context).getLastSearches().first())

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lisbon = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.69
            longitude = -9.21
            time = System.currentTimeMillis()
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(lisbon)
        activity.showNearGuidesAsList()
        waitUntil { tourNames(list).firstOrNull() == "Belem Riverside" }
        assertEquals(6, tourNames(list).size)
    }

    @Test
    fun deniedLocationPermissionSaysSo() {
        val activity = Robolectric.buildActivity(SelvivanMainActivity::class.java).setup().get()
        activity.showNearGuidesAsList()
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(context.getString(R.string.main_no_location), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyTourListSaysSoAndFailureShowsAnError() {
        val empty = Robolectric.buildActivity(TourListActivity::class.java,
            Intent(context, TourListActivity::class.java).putExtra("type", ListType.LAST_VIEWED.name)).setup().get()
        waitUntil { empty.headerView?.visibility == View.GONE }
        assertEquals("Last viewed", empty.supportActionBar?.title)
        waitUntil { visibleTexts(empty.window.decorView).contains(context.getString(R.string.tour_list_empty)) }

        // Nobody is logged in, so the server refuses the own tours.
        val own = Robolectric.buildActivity(TourListActivity::class.java,
            Intent(context, TourListActivity::class.java).putExtra("type", ListType.MY_TOURS.name)).setup().get()
        waitUntil { visibleTexts(own.headerView!!).any { it.isNotBlank() && it != context.getString(R.string.common_loading) } }
        assertEquals(View.VISIBLE, own.headerView!!.visibility)
    }

    @Test
    fun facebookStandInDeliversResultsToLoginActivity() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.facebook_login_button)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(context.getString(R.string.login_no_facebook_connection), ShadowToast.getTextOfLatestToast())

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(CallbackManager.EXTRA_TOKEN, "fb-token-unknown"))
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.login_facebook_login_failed) }
    }

    @Test
    fun loginDialogLogsInAndAlertsAfterItIsDismissed() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.login_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("loginDialog") as LoginFragment
        fragment.binding.username.setText("anna")
        fragment.binding.password.setText("anna-secret")
        fragment.binding.loginDialogOk.performClick()
        waitUntil { PreferencesStore.getInstance(context).getLoginData().isComplete() }
        waitUntil { activity.supportFragmentManager.findFragmentByTag("loginDialog") == null }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun photoViewShowsADownloadedImageAndCachesIt() {
        val bytes = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        File(server.mediaDir, "photo.png").writeBytes(bytes)
        val res = ImageResource(server.baseUrl + "media/photo.png", bytes.size.toLong())
        val intent = Intent(context, PhotoViewActivity::class.java)
            .putExtra("resource", res.toJson().toCompactJsonString())
            .putExtra("tourId", "1")
        val activity = Robolectric.buildActivity(PhotoViewActivity::class.java, intent).setup().get()
        val photo = activity.findViewById<ImageView>(R.id.photo)!!
        waitUntil { photo.drawable != null }
        assertEquals(View.GONE, activity.headerView!!.visibility)
        assertEquals("1", runBlocking { res.getFromCache(context) }?.tourId?.value)
    }

    @Test
    fun preferencesScreenShowsTheSettings() {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(visibleTexts(activity.window.decorView).contains(context.getString(R.string.preferences_flush_cache)))
    }

    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
