/*
 * Shows the screen that follows registration and checks that the new account can log in before the
 * full-screen spinner is hidden. onCreate reads a username and password from the query of the
 * launching intent's data URI, and also reads any stored Facebook token. One coroutine then runs
 * one of two check methods. Each check calls the API and, on success, saves the login data to
 * preferences. Any failure replaces the spinner with an error. The close button opens the main
 * activity at any time.
 */
package com.selvivan.user.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.selvivan.R
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.BaseMainActivity
import com.selvivan.databinding.RegistrationSuccessBinding
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import com.selvivan.user.FacebookLoginFailure
import com.selvivan.user.FacebookLoginNewUser
import com.selvivan.user.FacebookLoginUserExists
import com.selvivan.user.LoginData
import kotlinx.coroutines.launch

class RegistrationSuccessActivity : BaseActivity() {
    private lateinit var binding: RegistrationSuccessBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(RegistrationSuccessBinding::inflate)
        // The spinner stays up until a check succeeds; every failure path replaces it with an
        // error message instead.
        headerView?.showFullScreenSpinner(msg(R.string.registration_success_checking_login_data))

        binding.close.setOnClickListener {
            BaseMainActivity.show(this)
        }

        val uri = intent.data

        val username = uri?.getQueryParameter("username")
        val password = uri?.getQueryParameter("password")

        val token = preferences.getStoredFacebookAccessToken()

        // Without a username in the URI, the label keeps its layout text, though the Facebook path
        // may set it later.
        username?.let {
            binding.username.text = it
        }

        // A stored Facebook token takes precedence over the credentials from the link
        lifecycleScope.launch {
            when (token) {
                null -> checkUsernamePasswordLogin(username, password)
                else -> checkFacebookLogin(token)
            }
        }
    }

    private suspend fun checkUsernamePasswordLogin(username: String?, password: String?) {
        // If either parameter is missing, including a launch with no data URI, the check stops
        // here without calling the API.
        if (username == null || password == null) {
            headerView?.showFullScreenError("No password or username given")
            return
        }

        val data = LoginData(loginData.appUserId, username, password, this)

        when (val result = apiAccess.checkLoginData(data)) {
            is ApiCallSuccess -> {
                val userId = result.value
                // The returned userId is saved with the credentials from the link and a null
                // token, so this path stores no Facebook token.
                preferences.storeLoginData(username, password, userId, null)
                headerView?.hideFullScreenSpinner()
            }

            is ApiCallFailure -> {
                headerView?.showFullScreenError("${msg(R.string.registration_success_login_failed)}: ${result.errorAsString}")
            }
        }
    }

    private suspend fun checkFacebookLogin(token: String) {
        when (val result = apiAccess.loginFacebookUser(token)) {
            is ApiCallSuccess -> when (val facebookResult = result.value) {
                is FacebookLoginFailure ->
                    headerView?.showFullScreenError(msg(R.string.registration_success_login_could_not_be_verified))

                is FacebookLoginUserExists -> {
                    preferences.storeLoginData(facebookResult.username, null, facebookResult.userId, token) // no password is stored for Facebook logins
                    headerView?.hideFullScreenSpinner()
                    binding.username.text = facebookResult.username // update username text
                }

                is FacebookLoginNewUser ->
                    headerView?.showFullScreenError(msg(R.string.registration_success_failed))
            }

            is ApiCallFailure -> {
                headerView?.showFullScreenError("${msg(R.string.registration_success_login_failed)}: ${result.errorAsString}")
            }
        }
    }


}
