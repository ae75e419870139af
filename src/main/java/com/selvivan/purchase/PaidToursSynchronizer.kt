package com.selvivan.purchase

import android.content.Context
import com.selvivan.common.Logging
import com.selvivan.common.PreferencesStore
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Fetches the logged-in user's paid tours from the server and stores them.
 */
class PaidToursSynchronizer(private val context: Context) : Logging {

    /**
     * Does nothing without a logged-in user; forceReload goes past the cache.
     */
    fun synchronize(forceReload: Boolean) {
        val preferences = PreferencesStore.getInstance(context)
        if (preferences.getLoginData().userId == null) {
            return
        }
        MainScope().launch {
            when (val result = preferences.getApiAccess().loadPaidTours(forceReload)) {
                is ApiCallSuccess -> preferences.putPaidTours(result.value)
                is ApiCallFailure -> logError("Could not load paid tours: ${result.errorAsString}")
            }
        }
    }
}
