/*
 * Describes an image by url and byte size, typed as IMAGE, and round-trips both values through a
 * JSON object.
 */
package com.selvivan.resource

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable

data class ImageResource(
    override val url: String,
    override val sizeInBytes: Long
) : Resource, JsonSerializable {

    override val mediaType = MediaType.IMAGE

    /**
     * The size is read with asLong, so either a JSON number or a numeric string parses.
     */
    constructor(json: JsonField) : this(json.string(URL), json.field(SIZE_IN_BYTES).asLong())

    override fun toJson(): JsonBuilder = JsonBuilder().f(URL, url).f(SIZE_IN_BYTES, sizeInBytes)

    companion object {
        private const val URL = "url"
        private const val SIZE_IN_BYTES = "sizeInBytes"
    }
}
