/*
 * Hosts PreferencesFragment in a frame container under the shared HeaderView overlay, with the
 * title taken from resources.
 */
package com.selvivan.common.ui

import android.os.Bundle
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.selvivan.R

/**
 * Hosts the settings screen.
 */
class PreferencesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(msg(R.string.preferences_title))
        // The id lets the fragment transaction below find the container.
        val container = FrameLayout(this).apply { id = R.id.preferences_container }
        // The container becomes the binding's root, so it lies under the HeaderView.
        setContentViewFromBinding { ViewBinding { container } }
        // After a recreate the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.preferences_container, PreferencesFragment())
                .commit()
        }
    }
}
