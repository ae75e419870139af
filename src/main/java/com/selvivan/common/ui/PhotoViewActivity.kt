/*
 * Shows one image full screen. showImage packs the image resource as compact JSON, and the tour id
 * if present, into the Intent extras. onCreate reads them back and asks the nested view model to
 * load. The model's loading value drives a full-screen spinner, and its bitmap value is drawn into
 * the photo view whenever it is set. The model outlives rotations, so a bitmap it already holds is
 * shown again.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selvivan.databinding.PhotoViewBinding
import com.selvivan.json.JsonUtil
import com.selvivan.resource.ImageResource
import com.selvivan.tour.TourId
import android.app.Application
import kotlinx.coroutines.launch

class PhotoViewActivity : BaseActivity() {
    class PhotoViewModel(app: Application) : BaseViewModel(app) {
        val bitmap = MutableLiveData<Bitmap>()
        val loading = MutableLiveData(LoadingInfo.loadingNoText)

        fun load(res: ImageResource, tourId: TourId?) {
            // Set before the coroutine starts, so the spinner shows again on every new load and
            // not only the first.
            loading.value = LoadingInfo.loadingNoText
            // Runs in viewModelScope, so the load is cancelled if the model is cleared before it
            // finishes.
            viewModelScope.launch {
                loadBitmap(res, tourId, model = this@PhotoViewModel)
            }
        }
    }

    private val model by viewModels<PhotoViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = setContentViewFromBinding(PhotoViewBinding::inflate)
        // Only parse the intent and load while the model holds no bitmap. After a rotation the
        // retained model still holds it, so loading again would repeat the work; a model made anew
        // after the process was dropped holds none.
        if (model.bitmap.value == null) {
            // Both !! assume the extra that showImage writes. If the activity is started without
            // it, or the JSON parses to null, onCreate throws.
            val res = ImageResource(JsonUtil.parse(intentParameters.getString(RESOURCE_PARAM)!!)!!)
            model.load(res, intentParameters.getString(TOUR_ID_PARAM)?.let { TourId(it)})
        }
        bindToFullScreenSpinner(model.loading, this)
        model.bitmap.observe(this) { bitmap ->
            binding.photo.setImageBitmap(bitmap)
        }
    }

    companion object {
        private const val RESOURCE_PARAM = "resource"
        private const val TOUR_ID_PARAM = "tourId"

        /**
         * A null resource starts nothing. A null tour id leaves the extra out, which onCreate
         * reads back as null.
         */
        fun showImage(imageResource: ImageResource?, tourId: TourId?, context: Context) {
            if (imageResource != null) {
                context.startActivity(Intent(context, PhotoViewActivity::class.java).apply {
                    putExtra(RESOURCE_PARAM, imageResource.toJson().toCompactJsonString())
                    if (tourId != null) {
                        putExtra(TOUR_ID_PARAM, tourId.value)
                    }
                })
            }
        }
    }
}
