/*
 * Base of the app's activities. It reads the preferences, login, server and API access from the
 * store on each access, and builds the screen as a binding's root with a HeaderView laid over it.
 * It also gives alert, toast, string and title helpers. Fragments and views reach all of this
 * through activity().
 */
package com.selvivan.common.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.selvivan.common.Logging
import com.selvivan.common.PreferencesStore
import com.selvivan.http.GMApiAccess
import com.selvivan.http.GMServerData
import com.selvivan.user.LoginData

open class BaseActivity : AppCompatActivity(), Logging {

    /**
     * A store instance is looked up on every access, and no reference is kept in the activity.
     */
    val preferences: PreferencesStore
        get() = PreferencesStore.getInstance(this)

    /**
     * Read from the store on each access, so it is never stale.
     */
    val loginData: LoginData
        get() = preferences.getLoginData()

    /**
     * Like loginData, it is read from the store on each access.
     */
    val serverData: GMServerData
        get() = preferences.getServerData()

    /**
     * Built by the store from the current data, so a later login or server change shows up on the
     * next access.
     */
    val apiAccess: GMApiAccess
        get() = preferences.getApiAccess()

    /**
     * An empty bundle when the intent has no extras, so callers never need a null check.
     */
    val intentParameters: Bundle
        get() = intent.extras ?: Bundle()

    /**
     * The root of the binding given to setContentViewFromBinding.
     */
    lateinit var mainView: View
        private set

    /**
     * Null until setContentViewFromBinding has run; HeaderView starts hidden.
     */
    var headerView: HeaderView? = null
        private set

    /**
     * Shows the binding's root with a HeaderView lying over it.
     */
    fun <B : ViewBinding> setContentViewFromBinding(inflate: (LayoutInflater) -> B): B {
        // The binding gets the activity's inflater and no parent.
        val binding = inflate(layoutInflater)
        mainView = binding.root
        // Added after mainView, so the header is drawn on top, and both fill the frame. When the
        // header is shown it hides the content below it.
        val header = HeaderView(this)
        headerView = header
        setContentView(FrameLayout(this).apply {
            addView(mainView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(header, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        })
        return binding
    }

    /**
     * Fills the string resource's format arguments, for example "%1$s tours" with "3" gives "3
     * tours".
     */
    fun msg(id: Int, vararg args: Any): String = getString(id, *args)

    fun setActionBarTitle(title: String) {
        supportActionBar?.title = title
    }

    /**
     * The dialog can't be cancelled, so onOk always runs once it is closed.
     */
    fun alert(msg: String, onOk: () -> Unit = {}) {
        // No negative button; OK is the only way to close the dialog.
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .show()
    }

    fun showToast(msg: String, long: Boolean = false) {
        // long picks LENGTH_LONG, otherwise LENGTH_SHORT.
        Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Matches BaseFragment.activity(), so shared helper code can call activity() on either.
     */
    fun activity(): BaseActivity = this

    /**
     * Gives the application context, not the activity, so it can be held beyond the activity's
     * life.
     */
    fun baseContext(): Context = applicationContext
}
