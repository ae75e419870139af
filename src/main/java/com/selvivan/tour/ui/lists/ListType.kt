/*
 * The kinds of tour list, each carrying the string resource used as its title.
 */
package com.selvivan.tour.ui.lists

import com.selvivan.R

enum class ListType(val titleRes: Int) {
    MY_TOURS(R.string.home_own_guides),
    DOWNLOADED_TOURS(R.string.home_downloaded_guides),
    LIKED_TOURS(R.string.home_liked_tours),
    LAST_VIEWED(R.string.home_last_viewed)
}
