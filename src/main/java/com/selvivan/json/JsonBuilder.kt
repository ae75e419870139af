package com.selvivan.json

import org.json.JSONObject

class JsonBuilder {

    val jsonObject = JSONObject()

    /**
     * Collections and maps become JSON arrays and objects.
     */
    fun f(key: String, value: Any?): JsonBuilder {
        jsonObject.put(key, JSONObject.wrap(value))
        return this
    }

    fun toCompactJsonString(): String = jsonObject.toString()
}
