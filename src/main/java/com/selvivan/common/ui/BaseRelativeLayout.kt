package com.selvivan.common.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.selvivan.common.PreferencesStore

/**
 * A view made in code inside a main screen; its context is that screen.
 */
open class BaseRelativeLayout(context: Context) : RelativeLayout(context) {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    val preferences: PreferencesStore = PreferencesStore.getInstance(context)

    fun activity(): BaseMainActivityWithGuideList = context as BaseMainActivityWithGuideList
}
