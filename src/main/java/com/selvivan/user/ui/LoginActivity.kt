/*
 * Runs the sign-in screen. It offers e-mail login and registration dialogs, a Facebook button, and
 * a way to continue without an account. On creation it inflates the layout, wires the listeners,
 * and uses the stored login data to pick one of four screen states. A successful Facebook login
 * passes its token to a coroutine that asks apiAccess about the account while loadingInfo drives a
 * full-screen spinner. An existing user is stored and PaidToursSynchronizer is run; a new user is
 * sent to a registration URL. Facebook results arrive only because onActivityResult forwards them
 * to the callback manager created in init.
 */
package com.selvivan.user.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu

import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.selvivan.R
import com.selvivan.common.PreferencesStore
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.common.ui.loadingWhile
import com.selvivan.databinding.LoginActivityBinding
import com.selvivan.purchase.PaidToursSynchronizer
import com.selvivan.user.FacebookLoginFailure
import com.selvivan.user.FacebookLoginNewUser
import com.selvivan.user.FacebookLoginUserExists

import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * Starts the screen with a bare intent that carries no extras.
         */
        fun show(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }

    private lateinit var binding: LoginActivityBinding
    /**
     * Created in init, which onCreate runs, so it is set before onActivityResult forwards results
     * to it.
     */
    private lateinit var facebookCallbackManager: CallbackManager
    /**
     * Shared by bindToFullScreenSpinner and loadingWhile, which is how the Facebook check shows
     * its spinner.
     */
    val loadingInfo = MutableLiveData<LoadingInfo?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(LoginActivityBinding::inflate)
        init()
    }

    private fun init() {
        bindToFullScreenSpinner(loadingInfo, this)
        binding.loginButton.setOnClickListener {
            LoginFragment().show(supportFragmentManager, "loginDialog")
        }
        binding.registerButton.setOnClickListener {
            RegistrationFragment().show(supportFragmentManager, "registerDialog")
        }
        binding.nologinButton.setOnClickListener {
            // Persists the opt-out before the screen closes.
            PreferencesStore.getInstance(this@LoginActivity).setNoLoginWanted()
            finish()
        }
        binding.facebookLoginButton.run {
            // Only the email permission is requested from Facebook.
            setPermissions("email")
            facebookCallbackManager = CallbackManager.Factory.create()
            registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult> {

                override fun onSuccess(loginResult: LoginResult?) {
                    // A null result or missing token reaches checkFacebookLogin as null and is
                    // reported there as a failed login.
                    checkFacebookLogin(loginResult?.accessToken?.token)
                }

                // Cancelling leaves the screen unchanged.
                override fun onCancel() = Unit

                override fun onError(exception: FacebookException) {
                    logError("Error in facebook login", exception)
                    showToast(msg(R.string.login_no_facebook_connection), true)
                }
            })
        }

        val loginData = loginData
        // Branches are tested in order, so a complete login wins over a pending registration,
        // which wins over an opt-out. With none of these, up navigation is hidden and the welcome
        // title and description are shown.
        when {
            loginData.isComplete() -> {
                binding.loggedIn.isVisible = true
                binding.username.text = loginData.username ?: ""
                binding.username.isVisible = true
                binding.facebookLoginButton.isVisible = false
                binding.nologinButton.text = msg(R.string.login_logout)
                binding.loginButton.text = msg(R.string.login_login_again)
                binding.registerButton.text = msg(R.string.login_register_again)
            }
            loginData.registrationPendingEmail != null -> {
                binding.registrationPending.isVisible = true
                binding.registerButton.text = msg(R.string.login_register_again)
                binding.nologinButton.text = msg(R.string.login_dismiss_registration)
            }
            loginData.noLoginWanted -> binding.notLoggedIn.isVisible = true
            else -> {
                supportActionBar?.setDisplayShowHomeEnabled(false)
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setTitle(R.string.login_welcome)
                binding.description.isVisible = true
            }
        }
    }

    private fun checkFacebookLogin(accessToken: String?) {
        if (accessToken == null) {
            showToast(msg(R.string.login_facebook_login_failed))
        } else {
            lifecycleScope.launch {
                // If loadingWhile yields null, the let block is skipped and no message is shown.
                loadingWhile(
                    loadingInfo,
                    msg(R.string.login_checking_facebook_user),
                    null
                ) { apiAccess.loginFacebookUser(accessToken) }?.let {
                    when (it) {
                        FacebookLoginFailure -> {
                            showToast(msg(R.string.login_facebook_login_failed))
                        }
                        is FacebookLoginUserExists -> {
                            // Saves the username, null, the user id, and the Facebook token as the
                            // login data.
                            preferences.storeLoginData(it.username, null, it.userId, accessToken)
                            PaidToursSynchronizer(baseContext()).synchronize(true)
                            // finish is passed as the alert's callback, so the screen closes from
                            // that callback rather than straight away.
                            alert(msg(R.string.login_login_successful, it.username)) {
                                finish()
                            }
                        }
                        is FacebookLoginNewUser -> {
                            // Only the token is saved here; no login data is stored until an
                            // account exists.
                            preferences.storeFacebookAccessToken(accessToken)
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(it.registerUrl)
                            }
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false suppresses the options menu for a new user, matching the init branch
        // that hides up navigation.
        if (loginData.isNew()) {
            return false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is forwarded first so that Facebook's login outcome reaches the registered
        // callback.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
