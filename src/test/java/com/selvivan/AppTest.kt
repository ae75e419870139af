package com.selvivan

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selvivan.common.PreferencesStore
import com.selvivan.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the tests that run the app against the server stand-in, pointed at it through the
 * app's own settings.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val context: Context = RuntimeEnvironment.getApplication()

    lateinit var server: StubServer

    val preferences: PreferencesStore
        get() = PreferencesStore.getInstance(context)

    @Before
    fun startServerAndPointAppAtIt() {
        // The store is a singleton, while each test has a new application.
        PreferencesStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server = StubServer.start()
        preferences.setUseMainServer(false)
        preferences.setAlternativeServer(server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Runs the main looper, while background work goes on, until the condition holds.
     */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("condition not met in time", condition())
    }

    fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun latestAlertMessage(): String? =
        latestAlert()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun msg(id: Int, vararg args: Any): String = context.getString(id, *args)
}
