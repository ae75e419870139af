/*
 * Pairs a typed id with the time it was viewed, and writes and reads it as JSON holding the id's
 * text value and the time's text form.
 */
package com.selvivan.common

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import hirondelle.date4j.DateTime

/**
 * An id with the time it was viewed.
 */
data class HistoryEntry<T : Id>(val id: T, val viewed: DateTime) : JsonSerializable {

    /**
     * idConverter turns the stored text back into the typed id, and the time is parsed back from
     * its stored text.
     */
    constructor(json: JsonField, idConverter: (String) -> T) :
            this(idConverter(json.string(ID)), DateTime(json.string(VIEWED)))

    override fun toJson(): JsonBuilder = JsonBuilder().f(ID, id.value).f(VIEWED, viewed.toString())

    companion object {
        private const val ID = "id"
        private const val VIEWED = "viewed"
    }
}
