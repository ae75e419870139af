// A plain stand-in for the Facebook SDK, written for this project: Facebook sign-in can't be had
// here. A click asks for a sign-in that nothing here can answer; the answer reaches the
// callback when a result is delivered to the activity, which forwards it to the CallbackManager.
package com.facebook.login.widget

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.AttributeSet
import android.widget.Button
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

class LoginButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {

    private var callback: FacebookCallback<LoginResult>? = null

    init {
        if (text.isNullOrEmpty()) {
            text = "Log in with Facebook"
        }
        setOnClickListener {
            var activity = context
            while (activity is ContextWrapper && activity !is Activity) {
                activity = activity.baseContext
            }
            try {
                (activity as Activity).startActivityForResult(Intent(ACTION_LOGIN), REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                callback?.onError(FacebookException("Facebook sign-in is not available"))
            }
        }
    }

    /**
     * Ignored: nothing is asked of Facebook here.
     */
    fun setPermissions(vararg permissions: String) = Unit

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
        (callbackManager as CallbackManagerImpl).callback = callback
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.login.LOGIN"
        const val REQUEST_CODE = 0xFACE
    }
}
