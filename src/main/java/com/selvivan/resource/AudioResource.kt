/*
 * Describes a playable audio file by its URL, length in seconds and size, and round-trips it
 * through JSON using one set of key names shared by toJson and fromJson. Before playback it gives
 * a MediaPlayer either a cached local path or the remote URI. Its companion turns second counts
 * into a clock string or a spoken phrase built from string resources.
 */
package com.selvivan.resource

import android.content.Context
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.Uri
import com.selvivan.R
import com.selvivan.common.Logging
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import java.text.NumberFormat
import java.util.Locale

/**
 * Resource that represents an audio file from an URL that can be played.
 */
data class AudioResource(
    override val url: String,
    val lengthInSeconds: Int,
    override val sizeInBytes: Long
) : Resource, Logging, JsonSerializable {
    override val mediaType = MediaType.AUDIO

    /**
     * For example, 90 seconds gives 90000.
     */
    val lengthInMilliSeconds: Int
        get() = lengthInSeconds * 1000

        /**
         * Must run before the player is prepared, since MediaPlayer accepts a data source only in
         * its idle state.
         */
        suspend fun setResourceInMediaPlayer(mediaPlayer: MediaPlayer, context: Context) {
        // Prefer the cached file; stream from the URL when no cached path is available
        getFromCache(context)?.fullPath(context)?.let {
            mediaPlayer.setDataSource(it)
        } ?: run {
            val uri = Uri.parse(url)
            logInfo("Fetching audio from $url...")
            mediaPlayer.setDataSource(context, uri)
        }
    }

    override fun toJson(): JsonBuilder =
        JsonBuilder().f(URL, url).f(LENGTH_IN_SECONDS, lengthInSeconds).f(SIZE_IN_BYTES, sizeInBytes)

    companion object {
        // fromJson looks up these same constants, so renaming a key stops JSON written with the
        // old name from being read.
        val URL = "url"
        val LENGTH_IN_SECONDS = "lengthInSeconds"
        val SIZE_IN_BYTES = "sizeInBytes"

        fun fromJson(json: JsonField): AudioResource = AudioResource(
            json.string(URL),
            json.field(LENGTH_IN_SECONDS).asInt(),
            json.field(SIZE_IN_BYTES).asLong()
        )

        /**
         *  Convert format seconds to display-able string
         */
        fun formatAsMinutes( seconds : Int) : String {
            val minutes = seconds / 60
            val secondsOfMinute = seconds % 60
            // Locale.ENGLISH keeps the digits ASCII on any device, and the two-digit minimum pads
            // the seconds, so 125 gives "2:05" while minutes stay unpadded.
            val secondsString = NumberFormat.getIntegerInstance(Locale.ENGLISH).apply { minimumIntegerDigits = 2 }.format(secondsOfMinute)
            return "$minutes:$secondsString"
        }

        /**
         *  Convert format seconds to string for talk back
         */
        fun audioLengthForTalkBack(seconds: Int, resources: Resources): String {
            val minutes = seconds / 60
            val secondsOfMinute = seconds % 60
            var minuteString: String? = null
            val secondsString =
                if (secondsOfMinute == 1) resources.getString(R.string.common_one_second) else "$secondsOfMinute ${
                    resources.getString(
                        R.string.common_seconds
                    )
                }"
            // With no whole minute the minute part is dropped, so 45 gives only the seconds
            // phrase, while 120 still ends with "0", common_seconds, after common_and.
            if (minutes != 0) {
                minuteString =
                    if (minutes == 1) resources.getString(R.string.common_one_minute) else "$minutes ${resources.getString(R.string.common_minutes)}"
                minuteString += " ${resources.getString(R.string.common_and)} "
            }
            return (minuteString ?: "") + secondsString
        }
    }
}
