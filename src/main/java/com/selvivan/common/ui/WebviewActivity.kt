/*
 * Shows a web page inside the app's WebView, optionally only after a login cookie has been placed
 * in the WebView's cookie store, and lets the page's scripts call back into the app. The companion
 * functions build the launching intent, and both onCreate and onNewIntent copy its extras into the
 * view model's url and title. LiveData observers then chain the steps: a URL that needs login
 * triggers loading the login cookies, a successful result stores the "rememberme" cookie and marks
 * it as set, and that mark releases the actual page load. Link clicks are either handled inside
 * the WebView or handed to another app, and the JavascriptInterface runs the page's requests on
 * the main thread.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import com.selvivan.R
import com.selvivan.common.PreferencesStore
import com.selvivan.databinding.WebviewBinding
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import com.selvivan.purchase.PaidToursSynchronizer
import com.selvivan.user.LoginData
import com.selvivan.user.UserId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebviewActivity : BaseActivity() {

    companion object {

        private const val URL_KEY = "url"

        private const val TITLE_KEY = "title"

        private const val OPEN_URLS_FROM_SELVIVAN = "openUrlsFromSelvivan"

        private const val SET_LOGIN_COOKIE = "setLoginCookie"

        /**
         * The single-top and reorder-to-front flags reuse an existing instance, which then gets
         * the new extras through onNewIntent instead of a second activity being created.
         */
        fun show(context: Context, url: String, title: String? = null, openUrlsFromSelvivan: Boolean = false, setLoginCookie: Boolean = false) {
            val intent = Intent(context, WebviewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra(URL_KEY, url)

            // When no title is given the extra stays absent, so the title reads as null and
            // onPageFinished later takes the page's own title.
            if (title != null) {
                intent.putExtra(TITLE_KEY, title)
            }

            intent.putExtra(OPEN_URLS_FROM_SELVIVAN, openUrlsFromSelvivan)

            intent.putExtra(SET_LOGIN_COOKIE, setLoginCookie)

            context.startActivity(intent)
        }

        fun showWebsitePage(context: Context, path: String, title: String? = null, setLoginCookie: Boolean = false) {
            // The path is appended with no separator added, so a base URL ending in "/" plus
            // "account" gives ".../account".
            show(context, PreferencesStore.getInstance(context).getServerData().baseUrl + path, title, openUrlsFromSelvivan = false, setLoginCookie = setLoginCookie)
        }

        fun showAccount(activity: BaseActivity) {
            // The account page needs the login cookie, so it loads only after the cookie is set.
            showWebsitePage(activity, "account", activity.msg(R.string.account_title), setLoginCookie = true)
        }

        fun showLogin(activity: BaseActivity) {
            showWebsitePage(activity, "login", activity.msg(R.string.login_or_registration))
        }

        fun showAppInfo(activity: BaseActivity) {
            showWebsitePage(activity, activity.loginData.appVariant.lastPackagePart() + "AppInfo?app=android")
        }

    }

    val model: WebviewViewModel by viewModels()

    private lateinit var binding: WebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = setContentViewFromBinding(WebviewBinding::inflate)

        model.title.observe(this) {
            setActionBarTitle(it ?: msg(R.string.common_loading))
        }

        // Re-checks whenever the URL or the cookie result changes. A null cookie result means none
        // has been requested yet, so a login-only URL starts the request exactly in that case.
        model.url.switchMap { url -> model.loginCookies.map { url to it } }.observe(this) { (url, cookies) ->
            if (url?.loginNeeded == true && cookies == null) {
                model.loadLoginCookies()
            }
        }

        model.loginCookies.observe(this) { cookies ->
            if (cookies != null) {
                if (cookies is ApiCallSuccess) {
                    if (cookies.value.isNotEmpty()) {
                        // The setCookie callback posts true, which is the signal the load observer
                        // in initWebview waits for.
                        CookieManager.getInstance().setCookie(this.serverData.baseUrl, cookies.value.firstOrNull { it.contains("rememberme") }) {
                            model.loginCookieSetInWebView.postValue(true)
                        }
                    }
                } else if (cookies is ApiCallFailure) {
                    // On failure the cookie is never marked as set, so a login-only page stays
                    // unloaded behind the error.
                    headerView?.showFullScreenError(cookies.errorAsString)
                }
            }
        }

        initFromIntentParameters()

        initWebview()
    }

    private fun initFromIntentParameters() {
        headerView?.showFullScreenSpinner(msg(R.string.common_loading))

        // The URL extra is required, and a missing one throws here. The loginNeeded flag comes
        // from the setLoginCookie extra.
        model.url.value = WebviewViewModel.WebViewUrl(url = this.intentParameters.getString(URL_KEY)!!, loginNeeded = this.intentParameters.getBoolean(SET_LOGIN_COOKIE, false))
        model.title.value = intentParameters.getString(TITLE_KEY)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes the following read of the parameters see the new extras
        // rather than the first ones.
        setIntent(intent)

        initFromIntentParameters()
    }

    private fun initWebview() {
        binding.appInfoWebview.also {
            it.settings.defaultTextEncodingName = "UTF-8"
            it.settings.javaScriptEnabled = true

            // Read once when the WebView is set up, so later intents delivered through onNewIntent
            // do not change this choice.
            val openUrlsFromSelvivan = this.intentParameters.getBoolean(OPEN_URLS_FROM_SELVIVAN, false)
            it.webViewClient = object: WebViewClient() {
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    when {
                        url.endsWith("/account") -> showAccount(this@WebviewActivity)
                        url.startsWith("javascript") || (openUrlsFromSelvivan && isSelvivanUrl(url)) -> view.loadUrl(url, additionalHeaders)
                        else -> {
                            // Any other link goes to whichever app handles ACTION_VIEW for it.
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            activity().startActivity(intent)
                        }
                    }

                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    headerView?.hideFullScreenSpinner()

                    // Only fills in a title when the intent supplied none.
                    if (model.title.value == null && model.url.value != null) {
                        val title = view.title
                        if (title != null) model.title.postValue(title)
                    }
                }

                @Suppress("DEPRECATION")
                override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)

                    // A missing description is shown as an empty string in the message.
                    headerView?.showFullScreenError(msg(R.string.app_info_loading_failed, description ?: ""))
                }
            }

            it.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    logError("Console message in webview: $consoleMessage")
                    return super.onConsoleMessage(consoleMessage)
                }
            }

            // Page scripts reach the inner class's annotated methods under the name
            // "selvivanAppInterface".
            it.addJavascriptInterface(JavascriptInterface(), "selvivanAppInterface")

            // The page loads once a URL is set and either it needs no login or the cookie has been
            // stored.
            model.url.switchMap { url -> model.loginCookieSetInWebView.map { url to it } }.observe(this) { (webViewUrl, cookiesSet) ->
                if (webViewUrl != null && (!webViewUrl.loginNeeded || cookiesSet)) {
                    it.loadUrl(webViewUrl.url, additionalHeaders)
                }
            }
        }
    }

    private fun isSelvivanUrl(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase() ?: return false
        // The leading dot means "notselvivan.com" does not match, while "selvivan.com" and
        // "app.selvivan.com" do.
        return host == "selvivan.com" || host.endsWith(".selvivan.com")
    }

    /**
     * WebView calls these methods off the main thread, so each one moves its work onto the main
     * thread through lifecycleScope.
     */
    inner class JavascriptInterface {

        @android.webkit.JavascriptInterface
        fun logoutUser() {
            lifecycleScope.launch(Dispatchers.Main) {
                headerView?.showFullScreenSpinner(msg(R.string.common_loading))
                LoginData.logout(this@WebviewActivity)
                finish()
            }
        }

        @android.webkit.JavascriptInterface
        fun userRegistered(username: String, password: String, userId: String) {
            lifecycleScope.launch(Dispatchers.Main) {
                headerView?.showFullScreenSpinner(msg(R.string.common_loading))

                // The credentials are stored first. The registration page then opens in this same
                // instance through onNewIntent, with the login cookie required.
                preferences.storeLoginData(username, password, UserId(userId))
                showWebsitePage(this@WebviewActivity, "registrationComplete", setLoginCookie = true)
            }
        }

        @android.webkit.JavascriptInterface
        fun userLoggedIn(username: String, password: String, userId: String) {
            lifecycleScope.launch(Dispatchers.Main) {
                headerView?.showFullScreenSpinner(msg(R.string.common_loading))

                preferences.storeLoginData(username, password, UserId(userId))
                // Paid tours are synchronized right after the new login data is stored.
                PaidToursSynchronizer(baseContext()).synchronize(true)

                // The activity finishes only from the alert's callback, after the user has
                // dismissed it.
                alert(msg(R.string.login_successful_without_username)) { finish() }
            }
        }

        @android.webkit.JavascriptInterface
        fun closeActivity() {
            lifecycleScope.launch(Dispatchers.Main) {
                finish()
            }
        }

        @android.webkit.JavascriptInterface
        fun noLoginWanted() {
            lifecycleScope.launch(Dispatchers.Main) {
                preferences.setNoLoginWanted()
                finish()
            }
        }

        @android.webkit.JavascriptInterface
        fun showLogin() {
            lifecycleScope.launch(Dispatchers.Main) {
                // Loads the login page again in this same instance.
                WebviewActivity.showLogin(this@WebviewActivity)
            }
        }

    }

    /**
     * These headers are sent with every load that this activity starts itself, both the initial
     * page and the in-place link loads.
     */
    protected val additionalHeaders = mapOf(Pair("hideHeaderAndFooter", "true"))

}
