package com.selvivan.common

import android.util.Log

/**
 * Logs through android.util.Log with the implementing class's name as tag.
 */
interface Logging {

    fun logInfo(msg: String) {
        Log.i(javaClass.simpleName, msg)
    }

    fun logError(msg: String, e: Throwable? = null) {
        Log.e(javaClass.simpleName, msg, e)
    }
}
