/*
 * Turns JSON text into JsonField wrappers and builds JSON text from serializable objects,
 * collections and id lists. Parse failures are logged and come back as null rather than being
 * thrown. parseAndConvertCatchingExceptions applies the same treatment to a caller's converter.
 */
package com.selvivan.json

import com.selvivan.common.Id
import com.selvivan.common.Logging
import org.json.JSONArray
import org.json.JSONObject

object JsonUtil : Logging  {

    fun parse(json: String?, additionalErrorLogInfo : String? = null) : JsonField? {
        json ?: return null
        val jsonField : JsonField?
        try {
            // Only the first character decides the shape: text starting with '[' becomes an array,
            // and anything else is tried as an object.
            jsonField = if (json.startsWith("[")) JsonField(JSONArray(json)) else JsonField(JSONObject(json))
        } catch (e: Throwable) {
            e.printStackTrace()
            logError("Could not parse json (${e.message}): '${json}' ${additionalErrorLogInfo}", e)
            return null
        }
        return jsonField
    }

    fun <T: Any> parseAndConvertCatchingExceptions(json: String, converter: (JsonField) -> T?): T? {
        var converted : T? = null
        // A null from parse, a null from the converter and a converter that throws all give the
        // same null result.
        val jsonField = parse(json)
        if (jsonField != null) {
            try {
                converted = converter(jsonField)
            } catch (e: Throwable) {
                logError("Could not convert json object: ${e.message}", e)
            }
        }
        return converted
    }

    /**
     * A JsonSerializable gives its object, a collection an array of its elements' JSON.
     */
    fun toJson(value: Any): String = toJsonValue(value).toString()

    /**
     * Recurses, so nested collections become nested arrays: a list holding a list of two
     * serializables gives an array containing an array of two objects. Other values go in
     * unchanged for JSONArray.put to handle.
     */
    private fun toJsonValue(value: Any?): Any? = when (value) {
        is JsonSerializable -> value.toJson().jsonObject
        is Collection<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
        else -> value
    }

    fun jsonArrayFromList(list: List<JSONObject>): JSONArray {
        val jsonArray = JSONArray()
        list.forEach { jsonArray.put(it) }
        return jsonArray
    }

    fun jsonArrayFromStringList(list: List<String>): JSONArray {
        val jsonArray = JSONArray()
        list.forEach { jsonArray.put(it) }
        return jsonArray
    }

    fun <T : Id> asJsonString(ids: List<T>): String {
        val jsonArray = JSONArray()
        ids.forEach { jsonArray.put(it.value) }
        return jsonArray.toString()
    }

}
