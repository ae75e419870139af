/*
 * Main screen with the logo in the action bar, the home header above the guide list, and a welcome
 * page on resume.
 */
package com.selvivan

import android.view.View
import com.selvivan.common.ui.BaseMainActivityWithGuideList
import com.selvivan.common.ui.WebviewActivity

class SelvivanMainActivity : BaseMainActivityWithGuideList() {

    override fun configureActionBar() =
        showLogoInActionBar(R.drawable.selvivan_logo_with_text)

    override fun getTourImageListHeaderView(): View = SelvivanHomeHeaderView(this)

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the page reopens each time while isNew() holds.
        if (loginData.isNew()) {
            WebviewActivity.showWebsitePage(this, "appWelcome")
        }
    }
}
