/*
 * Base of the app's view models: reaches the preferences store through the application and builds
 * API access from it on each access.
 */
package com.selvivan.common.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.selvivan.common.PreferencesStore
import com.selvivan.http.GMApiAccess

open class BaseViewModel(app: Application) : AndroidViewModel(app) {

    val preferences: PreferencesStore
        get() = PreferencesStore.getInstance(getApplication<Application>())

    val apiAccess: GMApiAccess
        get() = preferences.getApiAccess()
}
