package com.selvivan.common.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Lies over an activity's content: hidden, or covering it with a spinner and a text, or with an
 * error text.
 */
class HeaderView(context: Context) : FrameLayout(context) {

    private val progressBar = ProgressBar(context)

    private val text = TextView(context).apply {
        gravity = Gravity.CENTER
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    init {
        setBackgroundColor(Color.WHITE)
        // Keeps touches from reaching the covered content.
        isClickable = true
        visibility = View.GONE
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(progressBar)
            addView(text)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun showFullScreenSpinner(msg: String?) {
        progressBar.visibility = View.VISIBLE
        text.text = msg ?: ""
        text.visibility = if (msg == null) View.GONE else View.VISIBLE
        visibility = View.VISIBLE
    }

    fun showFullScreenError(msg: String) {
        progressBar.visibility = View.GONE
        text.text = msg
        text.visibility = View.VISIBLE
        visibility = View.VISIBLE
    }

    /**
     * An error stays up, so a page that finishes loading after its error still shows the error.
     */
    fun hideFullScreenSpinner() {
        if (progressBar.visibility == View.VISIBLE) visibility = View.GONE
    }
}
