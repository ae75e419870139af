/*
 * Shows one kind of tour list as plain text rows: show() puts the ListType name in the intent, and
 * onCreate reads it back. onCreate builds a frame holding a ListView and a hidden empty text,
 * shows a full-screen spinner, then loads names in lifecycleScope. Own and liked tours come from
 * the server through a list filter, while last viewed and downloaded tours are looked up by ids
 * gathered from local history or cached media. Success fills the adapter and only then wires up
 * the empty text, and failure shows the error in the header.
 */
package com.selvivan.tour.ui.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.selvivan.R
import com.selvivan.common.ui.BaseActivity
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.json.JsonUtil
import com.selvivan.resource.CachedMedia
import com.selvivan.tour.TourId
import kotlinx.coroutines.launch

/**
 * Lists the names of the tours of one ListType.
 */
class TourListActivity : BaseActivity() {

    companion object {
        private const val TYPE_PARAM = "type"

        fun show(context: Context, type: ListType) {
            context.startActivity(Intent(context, TourListActivity::class.java).apply {
                putExtra(TYPE_PARAM, type.name)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the extra is missing or is not a ListType name, so start this screen through
        // show.
        val type = ListType.valueOf(intentParameters.getString(TYPE_PARAM)!!)
        setActionBarTitle(msg(type.titleRes))

        val tourNames = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val listView = ListView(this).apply { adapter = tourNames }
        val emptyText = TextView(this).apply {
            text = msg(R.string.tour_list_empty)
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        // Both children fill the frame, so the empty text sits over the same area as the list.
        val content = FrameLayout(this).apply {
            addView(listView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(emptyText, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentViewFromBinding { ViewBinding { content } }

        headerView?.showFullScreenSpinner(msg(R.string.common_loading))
        lifecycleScope.launch {
            when (val result = loadTourNames(type)) {
                is ApiCallSuccess -> {
                    headerView?.hideFullScreenSpinner()
                    tourNames.addAll(result.value)
                    // Set only now, so the empty text does not show while loading.
                    listView.emptyView = emptyText
                }
                is ApiCallFailure -> headerView?.showFullScreenError(result.errorAsString)
            }
        }
    }

    private suspend fun loadTourNames(type: ListType): ApiCallResult<List<String>> = when (type) {
        ListType.MY_TOURS -> apiAccess.loadTourNames(mapOf("list" to "own"))
        ListType.LIKED_TOURS -> apiAccess.loadTourNames(mapOf("list" to "liked"))
        // History may repeat a tour; distinct keeps first occurrences in order, so ids 5, 1, 5
        // become 5, 1.
        ListType.LAST_VIEWED -> loadTourNamesByIds(preferences.getTourHistory().map { it.id }.distinct())
        ListType.DOWNLOADED_TOURS -> loadTourNamesByIds(downloadedTourIds())
    }

    /**
     * No ids need no server call.
     */
    private suspend fun loadTourNamesByIds(ids: List<TourId>): ApiCallResult<List<String>> =
        if (ids.isEmpty()) ApiCallSuccess(emptyList())
        else apiAccess.loadTourNames(mapOf("ids" to JsonUtil.asJsonString(ids)))

    /**
     * A tour with several cached files appears only once, so tour ids 6, 3, 6 give 6, 3.
     */
    private suspend fun downloadedTourIds(): List<TourId> =
        CachedMedia.loadAll(this).map { it.tourId }.distinct()
}
