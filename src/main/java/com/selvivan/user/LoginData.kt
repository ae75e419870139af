/*
 * Holds a user's app id, credentials and login choice, and turns them into request parameters. The
 * app user id and the user agent are always sent. The username and password are added only when
 * both are filled in.
 */
package com.selvivan.user

import android.content.Context
import com.google.android.material.snackbar.Snackbar
import com.selvivan.R
import com.selvivan.common.AppVariant
import com.selvivan.common.PreferencesStore
import com.selvivan.common.ui.BaseActivity
import java.util.UUID

data class LoginData(
        val appUserId: String,
        val username: String?,
        val password: String?,
        val userId: UserId?,
        val noLoginWanted: Boolean,
        val appVariant: AppVariant,
        val registrationPendingEmail: String? = null
) {

    /**
     * Built once when the object is created, from the app variant, the device model and the
     * Android release.
     */
    private val userAgent: String =
            "${appVariant.shortNameWithVersion()} ${android.os.Build.MODEL} Android ${android.os.Build.VERSION.RELEASE}"

    constructor(appUserId: String, username: String, password: String, context: Context) :
            this(appUserId, username, password, null, false, AppVariant.create(context))

    /**
     * A user with a username but a null password, and noLoginWanted false, counts as new.
     */
    fun isNew() =
            !isComplete() && !noLoginWanted

    fun isComplete(): Boolean =
            !username.isNullOrEmpty() && !password.isNullOrEmpty()

    fun toParamMap(): Map<String, String> = mutableMapOf<String, String>(
            APP_USER_ID_PARAM to appUserId,
            USER_AGENT_PARAM to userAgent
    ).apply {
        // Both values must be non-empty. If only one is set, neither is sent.
        if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
            this[USERNAME_PARAM] = username
            this["password"] = password
        }
    }

    companion object {
        const val APP_USER_ID_PARAM = "appUserId"
        const val USERNAME_PARAM = "username"
        const val USER_AGENT_PARAM = "userAgent"

        fun createNewAppUserId(): String = UUID.randomUUID().toString()

        fun createNew(context: Context) = LoginData(
                createNewAppUserId(),
                null,
                null,
                null,
                false,
                AppVariant.create(context)
        )

        /**
         * This only records that no login is wanted and shows a confirmation. The stored
         * credentials are not touched here.
         */
        fun logout(activity: BaseActivity) {
            PreferencesStore.getInstance(activity).setNoLoginWanted()
            Snackbar.make(activity.mainView, R.string.logout_successful, Snackbar.LENGTH_LONG).show()
        }
    }
}
