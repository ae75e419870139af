/*
 * Holds the state of a web view screen as LiveData: the URL with a login flag, the page title,
 * fetched login cookies, and whether those cookies were set in the view.
 */
package com.selvivan.common.ui

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selvivan.http.ApiCallResult
import kotlinx.coroutines.launch

open class WebviewViewModel(app: Application) : BaseViewModel(app) {
    data class WebViewUrl(val url: String, val loginNeeded: Boolean)

    val url = MutableLiveData<WebViewUrl?>(null)
    val title = MutableLiveData<String?>(null)
    val loginCookies = MutableLiveData<ApiCallResult<List<String>>?>(null )
    val loginCookieSetInWebView = MutableLiveData(false)

    /**
     * Each call overwrites loginCookies with the newest result.
     */
    fun loadLoginCookies() {
        viewModelScope.launch {
            loginCookies.value = apiAccess.getLoginCookies()
        }
    }
}
