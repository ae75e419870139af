package com.selvivan.purchase

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.tour.TourId
import hirondelle.date4j.DateTime

/**
 * A purchase of a tour that was started at the given time and not yet confirmed.
 */
data class PendingPurchase(val tourId: TourId, val started: DateTime) : JsonSerializable {

    constructor(json: JsonField) : this(TourId(json.string(TOUR_ID)), DateTime(json.string(STARTED)))

    override fun toJson(): JsonBuilder = JsonBuilder().f(TOUR_ID, tourId.value).f(STARTED, started.toString())

    companion object {
        private const val TOUR_ID = "tourId"
        private const val STARTED = "started"
    }
}
