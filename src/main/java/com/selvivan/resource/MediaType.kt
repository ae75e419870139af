package com.selvivan.resource

enum class MediaType(val typeAsString: String, private val defaultFileNameEnding: String) {
    AUDIO("audio", "mp3"),
    IMAGE("image", "jpg");

    /**
     * The ending of the url's last path segment, without its query; the type's usual ending when
     * it has none.
     */
    fun extractFileNameEnding(url: String): String =
        url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").ifEmpty { defaultFileNameEnding }

    companion object {
        fun fromString(type: String): MediaType = values().first { it.typeAsString == type }
    }
}
