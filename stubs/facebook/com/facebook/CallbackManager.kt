// A plain stand-in for the Facebook SDK, written for this project: Facebook sign-in can't be had
// here, so a result delivered to the activity stands for the sign-in's answer.
package com.facebook

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginResult

interface CallbackManager {

    /**
     * RESULT_OK with an EXTRA_TOKEN extra gives onSuccess, RESULT_OK without one onError,
     * RESULT_CANCELED onCancel; true when a registered callback got the result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): CallbackManager = CallbackManagerImpl()
    }

    companion object {
        const val EXTRA_TOKEN = "token"
    }
}

internal class CallbackManagerImpl : CallbackManager {

    var callback: FacebookCallback<LoginResult>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callback ?: return false
        when (resultCode) {
            Activity.RESULT_OK -> {
                val token = data?.getStringExtra(CallbackManager.EXTRA_TOKEN)
                if (token == null) {
                    callback.onError(FacebookException("no token"))
                } else {
                    callback.onSuccess(LoginResult(AccessToken(token)))
                }
            }
            Activity.RESULT_CANCELED -> callback.onCancel()
            else -> return false
        }
        return true
    }
}
