package com.selvivan.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * A parsed JSON value: an object, an array or a plain element.
 */
class JsonField(val value: Any) {

    private val jsonObject: JSONObject
        get() = value as JSONObject

    fun toList(): List<JsonField> {
        val array = value as JSONArray
        return (0 until array.length()).map { JsonField(array.get(it)) }
    }

    fun string(key: String): String = jsonObject.getString(key)

    fun field(key: String): JsonField = JsonField(jsonObject.get(key))

    fun asInt(): Int = (value as? Number)?.toInt() ?: value.toString().toInt()

    fun asLong(): Long = (value as? Number)?.toLong() ?: value.toString().toLong()

    /**
     * A plain string element gives itself, an object or array its JSON text.
     */
    override fun toString(): String = value.toString()
}
