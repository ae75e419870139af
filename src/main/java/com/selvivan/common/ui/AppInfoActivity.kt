/*
 * Shows a web page inside an activity: either a URL passed in, or a default app info page built
 * from the server and login data. Callers start it through the companion helpers, which pack the
 * URL, title and link-handling flag into intent extras. onCreate reads those extras back, shows a
 * loading spinner and loads the page with an extra request header. The WebViewClient then decides
 * for each link whether to stay in the view or hand it to another app, hides the spinner when a
 * page finishes, and shows an error if loading fails.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selvivan.R
import com.selvivan.common.PreferencesStore
import com.selvivan.databinding.AppInfoBinding

class AppInfoActivity : BaseActivity() {

    companion object {
        private const val URL_KEY = "url"
        private const val TITLE_KEY = "title"
        private const val OPEN_URLS_FROM_SELVIVAN = "openUrlsFromSelvivan"

        /**
         * Extras are added only when they are non-null, so onCreate's getString returns null for
         * an omitted url or title and falls back to its defaults.
         */
        fun show(context: Context,
                 url: String? = null,
                 title: String? = null,
                 openUrlsFromSelvivan: Boolean = false) {
            context.startActivity(Intent(context, AppInfoActivity::class.java).apply {
                if (url != null)
                    putExtra(URL_KEY, url)
                if (title != null)
                    putExtra(TITLE_KEY, title)
                putExtra(OPEN_URLS_FROM_SELVIVAN, openUrlsFromSelvivan)
            })
        }

        fun showWebsitePage(context: Context,
                            path: String,
                            title: String? = null) {
            // The path is appended directly to the stored base URL, with no separator inserted
            // between them.
            show(context, url = PreferencesStore.getInstance(context).getServerData().baseUrl + path, title = title)
        }
    }

    private lateinit var binding: AppInfoBinding

    /**
     * Sent as request headers with each loadUrl call made here, covering both the initial load and
     * any link kept inside the view.
     */
    private val additionalHeaders: Map<String, String> = mapOf("hideHeaderAndFooter" to "true")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(AppInfoBinding::inflate)

        headerView?.showFullScreenSpinner(msg(R.string.common_loading))

        val optTitle = intentParameters.getString(TITLE_KEY)
        val optUrl = intentParameters.getString(URL_KEY)

        // An explicit title wins. With only a URL, a loading placeholder is shown until
        // onPageFinished replaces it with the page's own title. With neither, the title is left
        // unchanged.
        when {
            optTitle != null -> setActionBarTitle(optTitle)
            optUrl != null -> setActionBarTitle(msg(R.string.common_loading))
        }

        binding.appInfoWebview.apply {
            settings.defaultTextEncodingName = "UTF-8"
            settings.javaScriptEnabled = true

            val openUrlsFromSelvivan = intentParameters.getBoolean(OPEN_URLS_FROM_SELVIVAN, false)

            webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Only javascript URLs stay in this view, plus https links to one fixed host
                    // when the flag is set. Every other link opens through ACTION_VIEW in another
                    // app. Returning true stops WebView from loading the URL itself, so links that
                    // stay are reloaded by hand to attach the headers.
                    if (url.startsWith("javascript") || (openUrlsFromSelvivan && Uri.parse(url).let { it.scheme == "https" && it.host == "company.example" })) {
                        view.loadUrl(url, additionalHeaders)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        activity().startActivity(intent)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    headerView?.hideFullScreenSpinner()

                    // Matches the placeholder case in onCreate: the title is updated only when no
                    // title was passed but a URL was.
                    if (optTitle == null && optUrl != null)
                        view.title?.let {
                            setActionBarTitle(it)
                        }
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    headerView?.showFullScreenError(msg(R.string.app_info_loading_failed, description ?: ""))
                }

            }

            // Without a URL, the default page is built from the base URL, the app variant's last
            // package part and a fixed AppInfo suffix with an android query.
            loadUrl(optUrl ?: "${serverData.baseUrl}${loginData.appVariant.lastPackagePart()}AppInfo?app=android", additionalHeaders)
        }
    }

}
