package com.selvivan.common

import android.content.Context
import com.selvivan.BuildConfig

/**
 * The app variant is told by the package name; only the variant built from this code base's own
 * application id offers a login.
 */
data class AppVariant(val packageName: String) {

    val loginAllowed: Boolean
        get() = packageName == BuildConfig.APPLICATION_ID

    fun lastPackagePart(): String = packageName.substringAfterLast('.')

    fun shortNameWithVersion(): String = "${lastPackagePart()}/${BuildConfig.VERSION_NAME}"

    companion object {
        fun create(context: Context) = AppVariant(context.packageName)
    }
}
