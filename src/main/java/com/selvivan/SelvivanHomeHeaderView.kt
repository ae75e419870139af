/*
 * Builds the home screen's list header. Each shortcut button opens a tour list or the nearby
 * guides, and the search field hands its text to the hosting activity's search. The own-guides
 * button is shown only while a user id is stored.
 */
package com.selvivan

import android.content.Context
import android.view.View
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.selvivan.common.ui.BaseRelativeLayout
import com.selvivan.databinding.HomeHeaderViewBinding
import com.selvivan.tour.ui.lists.ListType
import com.selvivan.tour.ui.lists.TourListActivity
import com.selvivan.user.UserId

class SelvivanHomeHeaderView(context: Context): BaseRelativeLayout(context) {

    val binding = HomeHeaderViewBinding.inflate(inflater, this)

    init {
        binding.apply {
            nearbyGuides.setOnClickListener {
                activity().showNearGuidesAsList()
            }

            // distinctUntilChanged lets only a change of user id, not other login edits, toggle
            // the visibility; the observer follows the activity's lifecycle.
            preferences.loginLiveData.map { it.userId }.distinctUntilChanged().observe(activity()) {
                ownGuides.visibility = when(it) {
                    null -> View.GONE
                    else -> View.VISIBLE
                }
            }
            ownGuides.setOnClickListener {
                TourListActivity.show(context, ListType.MY_TOURS)
            }
            downloadedGuides.setOnClickListener {
                TourListActivity.show(context, ListType.DOWNLOADED_TOURS)
            }
            likedTours.setOnClickListener {
                TourListActivity.show(context, ListType.LIKED_TOURS)
            }
            lastViewed.setOnClickListener {
                TourListActivity.show(context, ListType.LAST_VIEWED)
            }
            // Returning true consumes the editor action; focus is cleared before the search
            // starts.
            searchInput.setOnEditorActionListener { textView, _, _ ->
                textView.clearFocus()
                activity().performSearchForCityOrKeyword(textView.text.toString())
                true
            }

        }
    }
}
