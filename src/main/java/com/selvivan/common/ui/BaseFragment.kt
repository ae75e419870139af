/*
 * Lets a fragment reach its BaseActivity's preferences, login data, API access, strings and
 * dialogs. Every member goes through activity(), which only works while the fragment is attached.
 */
package com.selvivan.common.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.selvivan.common.AppVariant
import com.selvivan.common.PreferencesStore
import com.selvivan.http.GMApiAccess
import com.selvivan.user.LoginData

/**
 * Gives a fragment the helpers of its BaseActivity.
 */
interface BaseFragment {

    /**
     * Implementers return themselves; the default members below build on it.
     */
    fun thisFragment(): Fragment

    /**
     * requireActivity throws when the fragment is not attached, and the cast fails if the host is
     * not a BaseActivity.
     */
    fun activity(): BaseActivity = thisFragment().requireActivity() as BaseActivity

    fun baseContext(): Context = activity().baseContext()

    fun msg(id: Int, vararg args: Any): String = activity().msg(id, *args)

    /**
     * "No" only closes the dialog; onYes runs only on "Yes".
     */
    fun yesNoDialog(msg: String, onYes: () -> Unit) {
        AlertDialog.Builder(activity())
            .setMessage(msg)
            .setPositiveButton(android.R.string.yes) { _, _ -> onYes() }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Taken from the current login data, so it follows that data's variant.
     */
    val appVariant: AppVariant
        get() = loginData.appVariant

    val apiAccess: GMApiAccess
        get() = activity().apiAccess

    val preferences: PreferencesStore
        get() = activity().preferences

    val loginData: LoginData
        get() = activity().loginData
}
