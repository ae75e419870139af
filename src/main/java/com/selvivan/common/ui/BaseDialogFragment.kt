package com.selvivan.common.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import kotlinx.coroutines.launch

/**
 * A dialog showing the binding's layout. The hosting activity is kept from onAttach on, so
 * alerts and results still reach it after the dialog is dismissed.
 */
abstract class BaseDialogFragment<B : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> B
) : DialogFragment(), BaseFragment {

    lateinit var binding: B
        private set

    private var hostActivity: BaseActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostActivity = context as BaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun thisFragment(): Fragment = this

    override fun activity(): BaseActivity = hostActivity ?: requireActivity() as BaseActivity

    fun alert(msg: String, onOk: () -> Unit = {}) {
        activity().alert(msg, onOk)
    }

    /**
     * Shows a spinner dialog while call runs in the activity's scope, then hands its result to
     * onResult. Cancelling the spinner drops the call and its result.
     */
    fun <T> showSpinner(msg: String, cancelable: Boolean, call: suspend () -> ApiCallResult<T>, onResult: (ApiCallResult<T>) -> Unit) {
        val activity = activity()
        val spinner = AlertDialog.Builder(activity)
            .setView(HeaderView(activity).apply { showFullScreenSpinner(msg) })
            .setCancelable(cancelable)
            .create()
        val job = activity.lifecycleScope.launch {
            val result = call()
            spinner.dismiss()
            onResult(result)
        }
        spinner.setOnCancelListener { job.cancel() }
        if (job.isActive) {
            spinner.show()
        }
    }

    fun <T> performApiCallShowingSpinnerDialog(msg: String, call: suspend () -> ApiCallResult<T>, onSuccess: (T) -> Unit, onFailure: (ApiCallFailure) -> Unit) {
        showSpinner(msg, false, call) {
            when (it) {
                is ApiCallSuccess -> onSuccess(it.value)
                is ApiCallFailure -> onFailure(it)
            }
        }
    }
}
