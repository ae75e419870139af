/*
 * Runs as a Robolectric test that launches the app against a StubServer and reports what the main
 * screen shows. The server settings are switched to that server before SelvivanMainActivity is
 * built. The main looper is then idled until the first list has tour rows. After that, the action
 * bar, the visible buttons and the tour names are printed, and the window is drawn into a PNG
 * file.
 */
package com.selvivan

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.ActionBar
import org.robolectric.RuntimeEnvironment
import com.selvivan.common.PreferencesStore
import com.selvivan.stubserver.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the server stand-in on a loopback port, the app pointed at it through its
 * settings, and SelvivanMainActivity under Robolectric. Prints what the main screen shows and saves
 * a screenshot (target/main-screen.png, or the file named by -Dscreenshot=...).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        val server = StubServer.start()
        try {
            PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).apply {
                setUseMainServer(false)
                setAlternativeServer(server.baseUrl)
            }
            val activity = Robolectric.buildActivity(SelvivanMainActivity::class.java).setup().get()
            val list = findAll(activity.window.decorView, ListView::class.java).first()
            val deadline = System.currentTimeMillis() + 20_000
            // The header counts as an adapter item, so rows beyond headerViewsCount mean tours
            // have arrived; after 20 s the loop gives up, and the printout shows whatever is
            // there.
            while (list.adapter.count <= list.headerViewsCount && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("Server stand-in: ${server.baseUrl}")
            val bar = activity.supportActionBar!!
            println("Bar: " + if (bar.displayOptions and ActionBar.DISPLAY_SHOW_TITLE != 0) "title ${bar.title}" else "the logo, no title")
            println("Header buttons: " + findAll(activity.window.decorView, Button::class.java)
                .filter { it.visibility == View.VISIBLE }.joinToString { it.text })
            println("Tours listed: " + (list.headerViewsCount until list.adapter.count)
                .joinToString { list.adapter.getItem(it).toString() })

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            // The path comes from the screenshot system property, or else target/main-screen.png
            // relative to the working directory.
            val file = File(System.getProperty("screenshot") ?: "target/main-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } finally {
            // This is in finally, so the server stops even when a step throws.
            server.stop()
        }
    }

    /**
     * Searches depth-first with each parent before its children, so first() above takes the
     * earliest match in that order.
     */
    private fun <V : View> findAll(view: View, type: Class<V>): List<V> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
                ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findAll(group.getChildAt(it), type) } } ?: emptyList())
}
