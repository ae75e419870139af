package com.selvivan.common.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selvivan.R
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.resource.CachedMedia
import com.selvivan.resource.ImageResource
import com.selvivan.resource.MediaType
import com.selvivan.tour.TourId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the loading state on the activity's header view: a spinner while loading, an error
 * text on failure, nothing when done or null.
 */
fun bindToFullScreenSpinner(loading: LiveData<out LoadingInfo?>, activity: BaseActivity) {
    loading.observe(activity) { info ->
        when {
            info?.error != null -> activity.headerView?.showFullScreenError(info.error)
            info?.loading == true -> activity.headerView?.showFullScreenSpinner(info.message)
            else -> activity.headerView?.hideFullScreenSpinner()
        }
    }
}

/**
 * Runs call while loading shows msg; gives the success value, or null after setting an error
 * (errorMsg, else the failure's own text). Call on the main thread.
 */
suspend fun <T> loadingWhile(loading: MutableLiveData<LoadingInfo?>, msg: String?, errorMsg: String?, call: suspend () -> ApiCallResult<T>): T? {
    loading.value = LoadingInfo(message = msg)
    return when (val result = call()) {
        is ApiCallSuccess -> {
            loading.value = null
            result.value
        }
        is ApiCallFailure -> {
            loading.value = LoadingInfo.error(errorMsg ?: result.errorAsString)
            null
        }
    }
}

/**
 * Puts the image into model.bitmap, from the cached file when there is one, else downloaded
 * (and cached for the tour when tourId is given). Call on the main thread.
 */
suspend fun loadBitmap(res: ImageResource, tourId: TourId?, model: PhotoViewActivity.PhotoViewModel) {
    val context = model.getApplication<Application>()
    val cachedFile = res.getFromCache(context)?.fullPath(context)
    val bitmap: Bitmap? = if (cachedFile != null) {
        withContext(Dispatchers.IO) { BitmapFactory.decodeFile(cachedFile) }
    } else {
        when (val result = model.apiAccess.loadMedia(res.url)) {
            is ApiCallSuccess -> {
                val bytes = result.value
                // A failure to cache is logged by CachedMedia; the image still shows.
                if (tourId != null) {
                    CachedMedia.create(res.url, bytes.inputStream(), tourId, MediaType.IMAGE, context)
                }
                withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            }
            is ApiCallFailure -> {
                model.loading.value = LoadingInfo.error(result.errorAsString)
                return
            }
        }
    }
    if (bitmap == null) {
        model.loading.value = LoadingInfo.error(context.getString(R.string.photo_view_loading_failed))
    } else {
        model.bitmap.value = bitmap
        model.loading.value = LoadingInfo.done
    }
}
