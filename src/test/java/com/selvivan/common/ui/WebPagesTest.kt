/*
 * Tests the web page activities by launching them the way the app does: a host PreferencesActivity
 * calls a static show method, and the intent it started is built into a new activity.
 * Robolectric's shadow WebView records the last loaded URL and headers and exposes the
 * WebViewClient and the registered JavaScript interface. The tests therefore call client and page
 * callbacks directly instead of running a real page. call() opens the login page, invokes one
 * interface method and idles the main looper so that what the callback posted has run. texts()
 * collects the strings shown in a view tree for header and message checks.
 */
package com.selvivan.common.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selvivan.AppTest
import com.selvivan.R
import com.selvivan.purchase.PaidTours
import com.selvivan.tour.TourId
import com.selvivan.user.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebPagesTest : AppTest() {

    /**
     * The start lambda must launch an activity from the host; the intent it started becomes the
     * launch intent of the activity of type A.
     */
    private fun <A : Activity> open(type: Class<A>, start: (BaseActivity) -> Unit): A {
        val host = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        start(host)
        return Robolectric.buildActivity(type, started(host)).setup().get()
    }

    private fun open(start: (BaseActivity) -> Unit) = open(WebviewActivity::class.java, start)

    private fun view(a: Activity) = a.findViewById<WebView>(R.id.app_info_webview)!!

    private fun web(a: Activity) = shadowOf(view(a))

    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Walks ViewGroups depth-first and takes the text of every TextView, buttons included since
     * they extend TextView; other views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The interface is looked up under the name the activity registers it with; the idle
     * afterwards lets posted dialogs, toasts or finish calls take effect.
     */
    private fun call(f: (WebviewActivity.JavascriptInterface) -> Unit) = open { WebviewActivity.showLogin(it) }.also {
        f(web(it).getJavascriptInterface("selvivanAppInterface") as WebviewActivity.JavascriptInterface)
        idle()
    }

    @Test
    fun pagesLoadWithoutHeaderTitledByArgumentOrPage() {
        val login = open { WebviewActivity.showLogin(it) }
        assertEquals(server.baseUrl + "login", web(login).lastLoadedUrl)
        assertEquals(mapOf("hideHeaderAndFooter" to "true"), web(login).lastAdditionalHttpHeaders)
        // The login page takes its title from a string resource, while the app info page first
        // shows the loading text and takes the WebView's title only once onPageFinished has run.
        assertEquals(msg(R.string.login_or_registration), login.supportActionBar?.title)
        val info = open { WebviewActivity.showAppInfo(it) }
        assertEquals(server.baseUrl + "selvivanAppInfo?app=android", web(info).lastLoadedUrl)
        assertEquals(msg(R.string.common_loading), info.supportActionBar?.title)
        // onPageFinished is called by hand to mark the end of the load; idling runs the title and
        // header updates it posts.
        web(info).webViewClient.onPageFinished(view(info), web(info).lastLoadedUrl)
        idle()
        assertEquals(view(info).title, info.supportActionBar?.title)
        assertEquals(View.GONE, info.headerView!!.visibility)
    }

    @Test
    fun accountPageLoadsAfterTheLoginCookieOrShowsTheCookieError() {
        // Valid credentials let the account page load only after the login cookie is set.
        // waitUntil polls because the login request runs in the background. With wrong credentials
        // no URL is loaded and the server's error text appears in the header.
        preferences.storeLoginData("anna", "anna-secret", UserId("1"))
        val account = open { WebviewActivity.showAccount(it) }
        waitUntil { web(account).lastLoadedUrl == server.baseUrl + "account" }
        assertTrue(CookieManager.getInstance().getCookie(server.baseUrl).startsWith("rememberme=1:"))
        preferences.storeLoginData("anna", "wrong", UserId("1"))
        val failed = open { WebviewActivity.showAccount(it) }
        waitUntil { "Wrong username or password" in texts(failed.headerView!!) }
        assertNull(web(failed).lastLoadedUrl)
    }

    @Test
    fun linksOpenTheAccountStayInsideOrGoOut() {
        // With openUrlsFromSelvivan true, same-site links and javascript: URLs load inside the
        // WebView, while the account link starts a new page at the test server's account URL.
        // Without that flag, as on the login page, a link leaves the app as an ACTION_VIEW intent
        // for the browser.
        val page = open { WebviewActivity.show(it, "https://www.selvivan.com/", openUrlsFromSelvivan = true) }
        val client = web(page).webViewClient
        for (url in listOf("https://www.selvivan.com/about", "javascript:go()")) {
            client.shouldOverrideUrlLoading(view(page), url)
            assertEquals(url, web(page).lastLoadedUrl)
        }
        client.shouldOverrideUrlLoading(view(page), "https://www.selvivan.com/account")
        assertEquals(server.baseUrl + "account", started(page).getStringExtra("url"))
        val plain = open { WebviewActivity.showLogin(it) }
        web(plain).webViewClient.shouldOverrideUrlLoading(view(plain), "https://selvivan.com/about")
        started(plain).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://selvivan.com/about", it.dataString)
        }
    }

    @Test
    fun pageCallbacksLogInAndRegister() {
        // The purchase is recorded first so that the paid tours fetched after the login callback
        // contain tour 2; waitUntil waits because that fetch is asynchronous.
        server.recordPurchase("1", "2")
        val login = call { it.userLoggedIn("anna", "anna-secret", "1") }
        waitUntil { preferences.getPaidTours() == PaidTours(setOf(TourId("2"))) }
        assertEquals("anna", preferences.getLoginData().username)
        // A successful login shows a confirmation alert, and only pressing its positive button
        // finishes the activity.
        assertEquals(msg(R.string.login_successful_without_username), latestAlertMessage())
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(login.isFinishing)

        // The registration callback stores the new user ID and starts the completion page with the
        // setLoginCookie extra set to true.
        val registered = call { it.userRegistered("clara", "clara-secret", "3") }
        assertEquals(UserId("3"), preferences.getLoginData().userId)
        started(registered).let {
            assertEquals(server.baseUrl + "registrationComplete", it.getStringExtra("url"))
            assertTrue(it.getBooleanExtra("setLoginCookie", false))
        }
    }

    @Test
    fun pageCallbacksLogOutDeclineCloseAndShowLogin() {
        preferences.storeLoginData("anna", "anna-secret", UserId("1"))
        // Logout clears the user ID, sets noLoginWanted, shows a message in the window and
        // finishes the activity.
        val out = call { it.logoutUser() }
        assertTrue(preferences.getLoginData().run { noLoginWanted && userId == null })
        assertTrue(msg(R.string.logout_successful) in texts(out.window.decorView))
        assertTrue(out.isFinishing)
        // The login data is removed first so that noLoginWanted starts out false; the later
        // assertion then shows that the callback set it.
        preferences.removeLoginData(false)
        assertTrue(call { it.noLoginWanted() }.isFinishing)
        assertTrue(preferences.getLoginData().noLoginWanted)
        assertTrue(call { it.closeActivity() }.isFinishing)
        val login = call { it.showLogin() }
        assertEquals(server.baseUrl + "login", started(login).getStringExtra("url"))
    }

    @Test
    fun appInfoLoadsTheGivenOrTheVariantsPageAndShowsErrors() {
        // Each call starts AppInfoActivity with a URL, a title and an inside flag. A null URL
        // means the variant's default page on the test server, and a null title means the page
        // title is used after loading.
        fun info(url: String? = null, title: String? = null, inside: Boolean = false) = open(AppInfoActivity::class.java) { AppInfoActivity.show(it, url, title, inside) }
        val titled = info("https://example.org/a", "About")
        assertEquals("https://example.org/a", web(titled).lastLoadedUrl)
        assertEquals("About", titled.supportActionBar?.title)
        val untitled = info("https://example.org/b")
        assertEquals(msg(R.string.common_loading), untitled.supportActionBar?.title)
        web(untitled).webViewClient.onPageFinished(view(untitled), "https://example.org/b")
        assertEquals(view(untitled).title, untitled.supportActionBar?.title)
        val variant = info()
        assertEquals(server.baseUrl + "selvivanAppInfo?app=android", web(variant).lastLoadedUrl)
        // An error reported before onPageFinished makes the finished page show the error
        // description in the header, which then stays visible instead of being hidden.
        web(variant).webViewClient.onReceivedError(view(variant), -2, "unreachable", null)
        web(variant).webViewClient.onPageFinished(view(variant), web(variant).lastLoadedUrl)
        assertTrue(msg(R.string.app_info_loading_failed, "unreachable") in texts(variant.headerView!!))
        assertEquals(View.VISIBLE, variant.headerView!!.visibility)
        // With inside true, a link on the same host loads in place. A host that only begins with
        // the same text goes out as a browser intent, so the check is not a plain string prefix
        // match.
        val company = info("https://company.example/", inside = true)
        web(company).webViewClient.shouldOverrideUrlLoading(view(company), "https://company.example/team")
        assertEquals("https://company.example/team", web(company).lastLoadedUrl)
        web(company).webViewClient.shouldOverrideUrlLoading(view(company), "https://company.example.org/")
        assertEquals("https://company.example.org/", started(company).dataString)
    }
}
