/*
 * Tests the login, registration and Facebook sign-in screens, the handling of registration links,
 * the paid tours synchronizer and the LoginData rules. LoginActivity is opened afresh for each
 * screen state after the preferences are set, and its dialogs are reached through their fragment
 * tags and view bindings. Server calls run in the background, so tests poll with waitUntil for an
 * alert, a toast or a preference value. confirm() presses the positive button of the latest alert
 * and checks that the activity finishes. A purchase recorded for user 1 lets the tests see that a
 * successful login also loads that user's paid tours.
 */
package com.selvivan.user

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.CallbackManager
import com.selvivan.AppTest
import com.selvivan.R
import com.selvivan.SelvivanMainActivity
import com.selvivan.common.AppVariant
import com.selvivan.common.ui.BaseActivity
import com.selvivan.purchase.PaidTours
import com.selvivan.purchase.PaidToursSynchronizer
import com.selvivan.tour.TourId
import com.selvivan.user.ui.LoginActivity
import com.selvivan.user.ui.LoginFragment
import com.selvivan.user.ui.RegistrationFragment
import com.selvivan.user.ui.RegistrationSuccessActivity
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    /**
     * Each call builds a new activity, so it reads whatever login state the preferences hold at
     * that moment.
     */
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Builds RegistrationSuccessActivity from a view intent carrying the given query string, as an
     * incoming link would.
     */
    private fun link(query: String) = Robolectric.buildActivity(RegistrationSuccessActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("https://selvivan.com/registrationSuccess?$query"))).setup().get()

    /**
     * Idling after the click runs the posted work, such as showing a dialog fragment, before the
     * caller looks for it.
     */
    private fun BaseActivity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        shadowOf(getMainLooper()).idle()
    }

    private fun BaseActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Searches only the activity's own window for a view containing the text; alerts live in their
     * own windows and are checked through latestAlertMessage instead.
     */
    private fun BaseActivity.shows(text: String) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    private fun paidTours(vararg ids: String) = PaidTours(ids.map { TourId(it) }.toSet())

    /**
     * This is the shared ending of each successful flow: the positive button of the success alert
     * closes the screen.
     */
    private fun confirm(activity: Activity) {
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginScreenShowsTheStoredState() {
        val first = open()
        assertEquals(msg(R.string.login_welcome), first.supportActionBar?.title)
        assertTrue(first.shows(msg(R.string.login_description)))
        // The screen text follows the stored state: the description with no data, the pending text
        // while a registration waits, and the logged-in text once credentials are stored.
        preferences.setRegistrationPending("new@example.com")
        assertTrue(open().shows(msg(R.string.login_registration_pending)))
        preferences.storeLoginData("anna", "anna-secret", UserId("1"))
        val loggedIn = open()
        assertTrue(loggedIn.shows(msg(R.string.login_logged_in)))
        // When logged in, the three buttons change to logout, login again and register again, and
        // the Facebook button is hidden.
        assertEquals(listOf("anna", msg(R.string.login_logout), msg(R.string.login_login_again), msg(R.string.login_register_again)),
            listOf(R.id.username, R.id.nologin_button, R.id.login_button, R.id.register_button).map { loggedIn.text(it) })
        assertFalse(loggedIn.findViewById<View>(R.id.facebook_login_button)!!.isShown)
        // While logged in, the no-login button logs out: the username is removed, noLoginWanted is
        // set and the activity closes.
        loggedIn.click(R.id.nologin_button)
        assertTrue(loggedIn.isFinishing)
        assertTrue(preferences.getLoginData().run { noLoginWanted && username == null })
        assertTrue(open().shows(msg(R.string.login_not_logged_in)))
    }

    @Test
    fun loginDialogChecksTheCredentials() {
        server.recordPurchase("1", "3")
        val activity = open()
        activity.click(R.id.login_button)
        val dialog = (activity.supportFragmentManager.findFragmentByTag("loginDialog") as LoginFragment).binding
        fun submit(username: String, password: String, alert: Int) {
            dialog.username.setText(username)
            dialog.password.setText(password)
            dialog.loginDialogOk.performClick()
            waitUntil { latestAlertMessage() == msg(alert) }
        }
        // A username of only spaces is refused as missing, and one with surrounding spaces is
        // later stored trimmed, so the input is trimmed before checking.
        submit(" ", "", R.string.login_username_required)
        submit("anna", "wrong", R.string.login_login_data_incorrect)
        // Pointing the alternative server at a closed port turns the attempt into a no-connection
        // alert; setting it back restores the test server.
        preferences.setAlternativeServer("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        submit("anna", "anna-secret", R.string.common_no_connection_to_server)
        preferences.setAlternativeServer(server.baseUrl)
        submit(" anna ", "anna-secret", R.string.login_successful_without_username)
        // appUserId is copied from the stored data because the test does not set it; every other
        // field must match exactly.
        assertEquals(LoginData(preferences.getLoginData().appUserId, "anna", "anna-secret", UserId("1"), false,
            AppVariant.create(context)), preferences.getLoginData())
        // Paid tours arrive after the login alert, so they are awaited separately.
        waitUntil { preferences.paidToursLiveData.value == paidTours("3") }
        confirm(activity)
    }

    @Test
    fun registrationDialogRegistersTheEmail() {
        val activity = open()
        activity.click(R.id.register_button)
        val dialog = (activity.supportFragmentManager.findFragmentByTag("registerDialog") as RegistrationFragment).binding
        fun submit(email: String, alert: String) {
            dialog.email.setText(email)
            dialog.ok.performClick()
            waitUntil { latestAlertMessage() == alert }
        }
        // A blank address is refused as missing, an address already registered shows the server's
        // own message, and a new address marks the registration as pending.
        submit(" ", msg(R.string.login_email_required))
        submit("anna@example.com", "The email address anna@example.com is already registered")
        submit("new@example.com", msg(R.string.login_registration_email_sent))
        assertEquals("new@example.com", preferences.getLoginData().registrationPendingEmail)
        confirm(activity)

        // While a registration is pending, the no-login button reads as dismiss, and pressing it
        // clears the pending address.
        val pending = open()
        assertTrue(pending.shows(msg(R.string.login_registration_pending)))
        assertEquals(msg(R.string.login_dismiss_registration), pending.text(R.id.nologin_button))
        pending.click(R.id.nologin_button)
        assertNull(preferences.getLoginData().registrationPendingEmail)
    }

    @Test
    fun facebookLoginSendsTheTokenToTheServer() {
        server.recordPurchase("1", "3")
        val activity = open()
        activity.click(R.id.facebook_login_button)
        val request = shadowOf(activity).nextStartedActivity
        // The Facebook flow ends in an activity result; deliver fakes that result with a token
        // extra through receiveResult.
        fun deliver(token: String?, result: Int = Activity.RESULT_OK) =
            shadowOf(activity).receiveResult(request, result, Intent().putExtra(CallbackManager.EXTRA_TOKEN, token))

        // A cancelled result shows nothing. An OK result without a token shows the no-connection
        // toast. A token unknown to the server shows the failure toast.
        deliver(null, Activity.RESULT_CANCELED)
        assertEquals(0, ShadowToast.shownToastCount())
        deliver(null)
        assertEquals(msg(R.string.login_no_facebook_connection), ShadowToast.getTextOfLatestToast())
        deliver("fb-token-unknown")
        waitUntil { ShadowToast.getTextOfLatestToast() == msg(R.string.login_facebook_login_failed) }
        // A token with no account behind it opens the browser on the registration page with the
        // token in the query. The token is stored without a user ID, and the login screen stays
        // open.
        deliver("fb-token-new")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to server.baseUrl + "register?facebookToken=fb-token-new", browser.action to browser.dataString)
        assertEquals("fb-token-new" to null, preferences.getStoredFacebookAccessToken() to preferences.getLoginData().userId)
        assertFalse(activity.isFinishing)

        // A token that belongs to an account logs in without a password, and the username, the
        // user ID and the token are all stored.
        deliver("fb-token-anna")
        waitUntil { latestAlertMessage() == msg(R.string.login_login_successful, "anna") }
        assertEquals(listOf("anna", null, UserId("1"), "fb-token-anna"),
            preferences.getLoginData().run { listOf(username, password, userId, preferences.getStoredFacebookAccessToken()) })
        waitUntil { preferences.paidToursLiveData.value == paidTours("3") }
        confirm(activity)
    }

    @Test
    fun registrationLinkLogsInAndCloseOpensTheMainScreen() {
        // The link's username and password log in; the header stays hidden because no error
        // occurred.
        val activity = link("username=anna&password=anna-secret")
        waitUntil { preferences.getLoginData().userId == UserId("1") }
        assertFalse(activity.headerView!!.isShown)
        assertEquals("anna", activity.text(R.id.username))
        // The close button starts the main activity.
        activity.click(R.id.close)
        assertEquals(ComponentName(context, SelvivanMainActivity::class.java), shadowOf(activity).nextStartedActivity?.component)
    }

    @Test
    fun registrationLinkWithoutCredentialsFailsAndAStoredFacebookTokenIsCheckedInstead() {
        // An empty query shows an error. When a Facebook token is stored, the link's credentials
        // are ignored and the token decides the login, which leaves no password stored.
        val activity = link("")
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.shows("No password or username given"))
        preferences.storeFacebookAccessToken("fb-token-anna")
        val facebook = link("username=ben&password=ben-secret")
        waitUntil { preferences.getLoginData().userId == UserId("1") }
        assertEquals(listOf("anna", null), preferences.getLoginData().run { listOf(username, password) })
        assertEquals("anna", facebook.text(R.id.username))
    }

    @Test
    fun synchronizerFetchesPastTheCacheOnlyForALoggedInUser() {
        // synchronize(true) reaches past the cache: the second purchase is found although the
        // first call had cached the answer.
        preferences.storeLoginData("anna", "anna-secret", UserId("1"))
        server.recordPurchase("1", "3")
        PaidToursSynchronizer(context).synchronize(true)
        waitUntil { preferences.paidToursLiveData.value == paidTours("3") }
        server.recordPurchase("1", "5")
        PaidToursSynchronizer(context).synchronize(true)
        waitUntil { preferences.paidToursLiveData.value == paidTours("3", "5") }
        preferences.removeLoginData(false)
        // Idling here clears the work posted by removeLoginData, so the isIdle check below
        // reflects only the synchronize call.
        shadowOf(getMainLooper()).idle()
        PaidToursSynchronizer(context).synchronize(true)
        // Nothing was started, not even a coroutine on the main looper.
        assertTrue(shadowOf(getMainLooper()).isIdle)
    }

    @Test
    fun loginDataRules() {
        // The helper always uses app user ID app and no user ID, so only the credentials and
        // noLoginWanted vary.
        fun data(username: String?, password: String?, noLoginWanted: Boolean = false) =
            LoginData("app", username, password, null, noLoginWanted, AppVariant.create(context))
        val complete = data("anna", "pw")
        // Data is complete only with a non-empty username and password. Only complete data sends
        // the credentials in the parameter map. userAgent is always present, but its value is not
        // compared.
        assertEquals(listOf(true, false), listOf(complete.isComplete(), complete.isNew()))
        assertEquals(mapOf("username" to "anna", "password" to "pw", "appUserId" to "app"), complete.toParamMap() - "userAgent")
        for (incomplete in listOf(data("anna", ""), data(null, "pw"))) {
            assertEquals(listOf(false, true), listOf(incomplete.isComplete(), incomplete.isNew()))
            assertEquals(setOf("appUserId", "userAgent"), incomplete.toParamMap().keys)
        }
        // Incomplete data counts as new unless noLoginWanted is set.
        assertFalse(data(null, null, true).isNew())
    }

    @Test
    fun removeLoginDataDropsLoginPendingRegistrationAndToken() {
        preferences.setRegistrationPending("new@example.com")
        // Logging in with a Facebook token and no password sets the state; removal then clears the
        // username, user ID, pending address and token. The appUserId is kept, and with false as
        // the argument noLoginWanted stays false.
        preferences.storeLoginData("anna", null, UserId("1"), "fb-token-anna")
        val appUserId = preferences.getLoginData().appUserId
        preferences.removeLoginData(false)
        assertEquals(LoginData(appUserId, null, null, null, false, AppVariant.create(context)), preferences.getLoginData())
        assertNull(preferences.getStoredFacebookAccessToken())
    }
}
