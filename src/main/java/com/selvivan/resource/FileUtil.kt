/*
 * Finds or creates named directories under the app's external files directory, and gives null when
 * storage is unavailable or creation fails.
 */
package com.selvivan.resource

import android.content.Context
import com.selvivan.common.Logging
import java.io.File

object FileUtil : Logging {

    // App-specific external files directory, or null if external storage is not available
    fun externalFilesDir(context: Context): File? = context.getExternalFilesDir(null)

    fun getOrCreateDirInExternalFiles(dirname: String, context: Context): File? =
        externalFilesDir(context)?.let {
            val dir = File(it, dirname)
            if (!dir.exists()) {
                val success = dir.mkdirs()
                if (!success) {
                    logError("Could not create $dir")
                    // Because let is inline, this returns from the whole function, so a failed
                    // mkdirs yields null.
                    return null
                }
            }
            dir
        }
}
