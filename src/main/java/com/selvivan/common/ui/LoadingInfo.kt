package com.selvivan.common.ui

/**
 * The state of a load shown by bindToFullScreenSpinner: running (with an optional message),
 * failed with an error, or done.
 */
data class LoadingInfo(
    val loading: Boolean = true,
    val message: String? = null,
    val error: String? = null
) {

    companion object {
        val loadingNoText = LoadingInfo()

        val done = LoadingInfo(loading = false)

        fun error(error: String) = LoadingInfo(loading = false, error = error)
    }
}
