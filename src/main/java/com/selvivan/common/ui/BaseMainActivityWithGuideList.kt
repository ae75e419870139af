/*
 * A main screen that lists tour names below a subclass-supplied header view. It starts by loading
 * the default list with an empty filter. A search or a location fix then loads a filtered list.
 * Only the newest load's answer fills the adapter, and a failed load leaves the old list in place
 * and shows a toast. Location results and permission answers come back through the
 * LocationProvider callbacks.
 */
package com.selvivan.common.ui

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.selvivan.R
import com.selvivan.geodata.LocationProvider
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A main screen: the header view above a list of tour names, first the server's default list,
 * then the tours near the user or those found by a search.
 */
abstract class BaseMainActivityWithGuideList : BaseMainActivity(), LocationProvider {

    /**
     * Backs the list view; its contents are replaced on each successful load.
     */
    private lateinit var tourNames: ArrayAdapter<String>

    /**
     * The running load, kept so a newer one can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * Called once in onCreate and shown above the names as a list header.
     */
    abstract fun getTourImageListHeaderView(): View

    /**
     * super.onCreate has already called configureActionBar before the list is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tourNames = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val listView = ListView(this).apply {
            // Lets the header's search field keep the focus.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            // The header is not selectable, so it is not treated as a list item.
            addHeaderView(getTourImageListHeaderView(), null, false)
            adapter = tourNames
        }
        // The list view becomes the binding's root, so it sits below the HeaderView overlay.
        setContentViewFromBinding { ViewBinding { listView } }
        loadTourNames(emptyMap())
    }

    /**
     * The fix arrives later in currentLocationResult under this request code.
     */
    fun showNearGuidesAsList() {
        requestCurrentLocation(LocationProvider.RequestCodes.NearGuidesList)
    }

    /**
     * A blank query does nothing. Otherwise the query is saved as typed and sent trimmed, for
     * example "  Rome " is saved as is and sent as "Rome".
     */
    fun performSearchForCityOrKeyword(query: String) {
        if (query.isBlank()) {
            return
        }
        preferences.addLastSearch(query)
        loadTourNames(mapOf("search" to query.trim()))
    }

    /**
     * A newer load replaces one still running, so the list shows the last request's answer.
     */
    private fun loadTourNames(filter: Map<String, String>) {
        // A canceled load never touches the adapter. lifecycleScope also cancels the load when the
        // activity is destroyed.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            when (val result = apiAccess.loadTourNames(filter)) {
                is ApiCallSuccess -> {
                    // Clearing first makes the answer replace the old names instead of adding to
                    // them.
                    tourNames.clear()
                    tourNames.addAll(result.value)
                }
                is ApiCallFailure -> showToast(result.errorAsString, true)
            }
        }
    }

    /**
     * Other request codes are ignored. A fix at 48.1, 11.5 sends near=48.1,11.5.
     */
    override fun currentLocationResult(location: Location?, requestCode: Int) {
        if (requestCode == LocationProvider.RequestCodes.NearGuidesList) {
            if (location == null) {
                showToast(msg(R.string.main_no_location), true)
            } else {
                loadTourNames(mapOf("near" to "${location.latitude},${location.longitude}"))
            }
        }
    }

    override fun contextForLocationProvider(): Context = this

    override fun lifecycleForLocationProvider(): Lifecycle = lifecycle

    override fun requestLocationPermissions(permissions: Array<out String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    /**
     * Hands the grant result to the LocationProvider handling after the platform's own handling.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onLocationRequestPermissionsResult(requestCode, grantResults)
    }
}
