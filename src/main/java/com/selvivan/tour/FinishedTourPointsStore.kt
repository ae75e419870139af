/*
 * Persists each tour's progress in shared preferences: the finished tour points and whether linear
 * mode was left, each under a key made from the tour id. Adding a point reads the stored list,
 * appends the new id and writes it back, then notifies AutoPlayService. Clearing removes both
 * keys. setLinearModeLeft and clearForTour also set the shared showLinearModeLeftNotification
 * flag.
 */
package com.selvivan.tour

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.selvivan.autoplay.AutoPlayService
import com.selvivan.autoplay.AutoPlayState
import com.selvivan.common.BasePreferencesStore
import com.selvivan.json.JsonUtil
import org.json.JSONArray

class FinishedTourPointsStore(context: Context) : BasePreferencesStore(context), AutoPlayState {

    companion object {
        /**
         * Lives in the companion object, so every store instance shares it. postValue lets callers
         * set it from any thread.
         */
        val showLinearModeLeftNotification = MutableLiveData(false)
    }

    private fun finishedPointsOfTourPref(tourId: TourId) = "finishedPointsOfTour_" + tourId.value

    private fun linearModeLeftForTour(tourId: TourId) = "linearModeLeftForTour_" + tourId.value

    override fun addFinishedPoint(tourId: TourId, tourPointId: TourPointId) {
        // Points for any tour other than the current auto-play tour are ignored, so nothing is
        // written and no listener is notified.
        if (!AutoPlayService.isCurrentTour(tourId))
            return

        val finishedPointsOfTour = getFinishedPointsOfTour(tourId)
        // Duplicates are skipped. If the stored list is [a], adding a again writes nothing and
        // sends no change notification.
        if (!finishedPointsOfTour.contains(tourPointId)) {
            // Stores the finished points as a JSON array of their ids
            edit {
                it.putString(
                        finishedPointsOfTourPref(tourId),
                        JSONArray((finishedPointsOfTour + tourPointId).map { point -> point.value }).toString()
                )
            }
            AutoPlayService.notifyFinishedStationsChangedForTour(tourId)
        }
    }

    override fun clearForTour(tourId: TourId) {
        edit { editor ->
            editor.remove(finishedPointsOfTourPref(tourId))
            editor.remove(linearModeLeftForTour(tourId))
        }
        AutoPlayService.notifyFinishedStationsChangedForTour(tourId)
        showLinearModeLeftNotification.postValue(false)
    }

    /**
     * A missing key passes null to JsonUtil.parse. A null parse result becomes an empty list, and
     * each element is turned back into a TourPointId through toString.
     */
    override fun getFinishedPointsOfTour(tourId: TourId): List<TourPointId> =
            prefs.getString(finishedPointsOfTourPref(tourId), null)
                    .let { json: String? -> JsonUtil.parse(json) }
                    ?.toList()
                    ?.map { TourPointId(it.toString()) } ?: emptyList()

    override fun setLinearModeLeft(tourId: TourId) {
        edit { it.putBoolean(linearModeLeftForTour(tourId), true) }
        showLinearModeLeftNotification.postValue(true)
    }

    override fun linearModeLeft(tourId: TourId) =
            prefs.getBoolean(linearModeLeftForTour(tourId), false)
}
