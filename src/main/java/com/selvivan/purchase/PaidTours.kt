/*
 * Holds the set of paid tour ids and converts it to and from a JSON object with one array field
 * under a single key.
 */
package com.selvivan.purchase

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.tour.TourId

/**
 * The tours the logged-in user has paid for.
 */
data class PaidTours(val tourIds: Set<TourId>) : JsonSerializable {

    /**
     * Repeated ids in the array collapse into one set entry.
     */
    constructor(json: JsonField) : this(json.field(TOUR_IDS).toList().map { TourId(it.toString()) }.toSet())

    override fun toJson(): JsonBuilder = JsonBuilder().f(TOUR_IDS, tourIds.map { it.value })

    companion object {
        private const val TOUR_IDS = "tourIds"

        val empty = PaidTours(emptySet())
    }
}
