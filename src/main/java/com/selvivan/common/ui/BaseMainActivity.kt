/*
 * Base for main screens: configures the action bar on creation and can bring the launcher screen
 * to the front from anywhere.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

abstract class BaseMainActivity : BaseActivity() {

    companion object {
        /**
         * Brings the launcher activity to the front, closing what lies above it.
         */
        fun show(context: Context) {
            // When the package has no launch intent, nothing happens.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                // CLEAR_TOP closes the activities above the launcher one, and NEW_TASK allows a
                // non-activity context.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs right after the platform setup and before any subclass code after its own
        // super.onCreate call.
        configureActionBar()
    }

    abstract fun configureActionBar()

    /**
     * Shows the logo instead of the title.
     */
    fun showLogoInActionBar(res: Int) {
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setLogo(res)
            setDisplayUseLogoEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
    }
}
