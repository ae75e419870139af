package com.selvivan.common

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Works on the default shared preferences, the same file the settings screen writes.
 */
open class BasePreferencesStore(val context: Context) {

    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun edit(operations: (SharedPreferences.Editor) -> Unit) {
        val editor = prefs.edit()
        operations(editor)
        editor.apply()
    }
}
