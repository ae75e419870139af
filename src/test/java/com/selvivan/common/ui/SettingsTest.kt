/*
 * Drives the preferences screen under Robolectric and checks which entries it shows and what its
 * confirm-then-act entries do. Each test builds a fresh PreferencesActivity through settings().
 * clickAndConfirm clicks an entry, checks the question in the alert and presses the positive
 * button. The server, preferences and context come from AppTest, so stored login data and recorded
 * purchases reach the same test server that the screen talks to.
 */
package com.selvivan.common.ui

import android.content.ContextWrapper
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.selvivan.AppTest
import com.selvivan.R
import com.selvivan.common.PreferencesStore
import com.selvivan.http.ApiCallSuccess
import com.selvivan.purchase.PaidTours
import com.selvivan.resource.CachedMedia
import com.selvivan.resource.MediaType
import com.selvivan.tour.TourId
import com.selvivan.user.UserId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {

    /**
     * Idling the main looper after setup runs the tasks queued during it, so the fragment lookup
     * sees the finished screen; the cast fails if another fragment fills the container.
     */
    private fun settings(): PreferencesFragment {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.preferences_container) as PreferencesFragment
    }

    /**
     * The final idle runs the work posted by the positive button before the caller asserts its
     * effect.
     */
    private fun clickAndConfirm(key: String, question: Int) {
        settings().findPreference<Preference>(key)!!.performClick()
        assertEquals(msg(question), latestAlertMessage())
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun serverEntriesAreHiddenAndLoginDataOpensTheLoginPage() {
        val fragment = settings()
        for (key in listOf("useMainServer", "alternativeServer", "basicAuthPassword", "resetLoginData")) {
            assertNull(key, fragment.findPreference(key))
        }
        fragment.findPreference<Preference>("loginData")!!.performClick()
        val intent = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(server.baseUrl + "login", intent.getStringExtra("url"))
    }

    @Test
    fun flushCacheFetchesCachedAnswersAnew() {
        preferences.storeLoginData("anna", "anna-secret", UserId("1"))
        // The first call caches the empty answer. After the purchase is recorded, the same call
        // still returns the empty set, which shows the answer comes from the cache. Only after
        // flushCache does the new tour appear.
        fun paidTours() = runBlocking { (preferences.getApiAccess().loadPaidTours(false) as ApiCallSuccess).value }
        paidTours()
        server.recordPurchase("1", "4")
        assertEquals(PaidTours.empty, paidTours())
        clickAndConfirm("flushCache", R.string.preferences_really_clear_cache)
        assertEquals(PaidTours(setOf(TourId("4"))), paidTours())
    }

    @Test
    fun removeDownloadsDeletesEveryCachedMediaFileAndRow() {
        // One audio file is cached for each of tours 1 and 2, so removal must cover more than one
        // tour, both the file and the database row.
        val media = listOf("1", "2").map {
            runBlocking { (CachedMedia.create("${server.baseUrl}media/$it.mp3", "x".byteInputStream(), TourId(it), MediaType.AUDIO, context) as ApiCallSuccess).value }
        }
        clickAndConfirm("removeDownloads", R.string.preferences_really_remove_downloads)
        for (m in media) {
            assertFalse(m.asFile(context)!!.exists())
            assertEquals(emptyList<CachedMedia>(), runBlocking { CachedMedia.loadByTourId(m.tourId, context) })
        }
    }

    @Test
    fun onlyTheVariantAllowingLoginShowsTheLoginCategory() {
        assertNotNull(settings().findPreference("category_login"))
        // Clearing the private static instance field forces getInstance to build a new store from
        // the wrapped context. The wrapper returns itself as the application context so that the
        // store sees the changed package name.
        PreferencesStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The store of an app built under another package name.
        PreferencesStore.getInstance(object : ContextWrapper(context) {
            override fun getApplicationContext() = this
            override fun getPackageName() = "com.selvivan.other"
        })
        assertNull(settings().findPreference("category_login"))
    }
}
