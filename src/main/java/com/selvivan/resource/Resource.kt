/*
 * Common shape of downloadable media, with a default cache lookup by url and a check that external
 * storage is mounted.
 */
package com.selvivan.resource

import android.content.Context
import android.os.Environment

interface Resource {

    val url: String

    val sizeInBytes: Long

    val mediaType: MediaType

    suspend fun getFromCache(context: Context): CachedMedia? = CachedMedia.loadByUrl(url, context)

    companion object {
        fun isSdCardAvailable(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
}
