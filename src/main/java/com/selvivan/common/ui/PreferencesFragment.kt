/*
 * Builds the settings screen from XML and then adjusts it in code. Four server preferences are
 * taken out of the server category. The login category is dropped when the app variant does not
 * allow login. Cache and download removal run only after a yes/no dialog, and the server switch
 * only changes after one. The login entry opens the login web view. Reset of login data runs as a
 * coroutine tied to the fragment.
 */
package com.selvivan.common.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.TwoStatePreference
import com.selvivan.R
import kotlinx.coroutines.launch

class PreferencesFragment : PreferenceFragmentCompat(), BaseFragment {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        initPreferences()
    }

    private fun initPreferences() {
        val useMainServer = findPreference<Preference>("useMainServer")
        // The listener returns false, so the switch is not flipped on tap. Only a confirmed dialog
        // sets isChecked and recreates the activity, which rebuilds the screen with the new server
        // choice.
        useMainServer?.setOnPreferenceChangeListener { pref, newValue ->
            yesNoDialog(msg(R.string.preferences_really_change_server), {
                (pref as TwoStatePreference).isChecked = newValue as Boolean
                activity().recreate()
            })
            false
        }
        val catServer = findPreference<PreferenceCategory>("category_server")
        // Each removal needs both the preference and the category. If either is missing from the
        // XML, that preference simply stays on the screen.
        if (useMainServer != null && catServer != null) {
            catServer.removePreference(useMainServer)
        }
        val serverUrl = findPreference<Preference>("alternativeServer")
        if (serverUrl != null && catServer != null) {
            catServer.removePreference(serverUrl)
        }
        val basicAuth = findPreference<Preference>("basicAuthPassword")
        if (basicAuth != null && catServer != null) {
            catServer.removePreference(basicAuth)
        }
        val resetLogin = findPreference<Preference>("resetLoginData")
        if (resetLogin != null && catServer != null) {
            catServer.removePreference(resetLogin)
        }
        findPreference<Preference>("loginData")?.setOnPreferenceClickListener {
            WebviewActivity.showLogin(activity())
            true
        }
        // The login category hangs directly under the root screen with the key preferenceScreen,
        // so it is removed from there rather than from a category.
        if (!appVariant.loginAllowed) {
            val catLogin = findPreference<PreferenceCategory>("category_login")
            findPreference<PreferenceScreen>("preferenceScreen")?.let {
                if (catLogin != null) {
                    it.removePreference(catLogin)
                }
            }
        }

        findPreference<Preference>("flushCache")?.setOnPreferenceClickListener {
            yesNoDialog(msg(R.string.preferences_really_clear_cache), {
                apiAccess.flushCache()
            })
            true
        }
        findPreference<Preference>("removeDownloads")?.setOnPreferenceClickListener {
            yesNoDialog(msg(R.string.preferences_really_remove_downloads), {
                apiAccess.removeDownloads(baseContext())
            })
            true
        }
        findPreference<Preference>("resetLoginData")?.setOnPreferenceClickListener {
            // Launched in the fragment's lifecycleScope, so the work is cancelled if the fragment
            // is destroyed first. The click still returns true at once.
            lifecycleScope.launch {
                preferences.removeLoginData(true)
            }
            true
        }
    }

    override fun thisFragment(): Fragment = this
}
