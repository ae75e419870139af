/*
 * Covers image, audio and cached media handling. show() starts PhotoViewActivity the way the app
 * does: showImage starts it from a plain host activity, and the started intent is then built,
 * optionally restored from a saved Bundle. It returns null when showImage starts nothing. cache()
 * writes a stream as an audio CachedMedia for tour 1 and returns the raw API call result. Files
 * and database rows are checked together: a media item counts as present only while both exist.
 * Stream failures are checked to be classified by exception type and to leave no files behind.
 */
package com.selvivan.resource

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import com.selvivan.AppTest
import com.selvivan.R
import com.selvivan.common.ui.PhotoViewActivity
import com.selvivan.http.ApiCallNetworkFailure
import com.selvivan.http.ApiCallProcessingError
import com.selvivan.http.ApiCallSuccess
import com.selvivan.json.JsonUtil
import com.selvivan.tour.TourId
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.SocketException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MediaTest : AppTest() {

    private val tour = TourId("1")

    private fun show(res: ImageResource?, savedState: Bundle? = null): PhotoViewActivity? {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PhotoViewActivity.showImage(res, tour, host)
        val intent = shadowOf(host).nextStartedActivity ?: return null
        // With no saved state the elvis falls back to the plain setup; with a Bundle, setup takes
        // the restore path.
        return Robolectric.buildActivity(PhotoViewActivity::class.java, intent).run { savedState?.let { setup(it) } ?: setup() }.get()
    }

    /**
     * An image counts as shown once the photo view holds a drawable; before loading finishes it
     * holds none.
     */
    private fun shown(activity: PhotoViewActivity) = activity.findViewById<ImageView>(R.id.photo)?.drawable != null

    private fun cache(url: String, content: InputStream = "data".byteInputStream()) =
        runBlocking { CachedMedia.create(url, content, tour, MediaType.AUDIO, context) }

    @Test
    fun photoIsDownloadedCachedForTheTourAndThenShownFromTheCache() {
        // A real 4x4 PNG is encoded so the downloaded bytes can be decoded as an image; its byte
        // length is passed as the resource size.
        val bytes = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val file = File(server.mediaDir, "photo.png").apply { writeBytes(bytes) }
        val res = ImageResource(server.baseUrl + "media/photo.png", bytes.size.toLong())
        val first = show(res)!!
        waitUntil { shown(first) }
        // Showing the photo also stores it in the cache, filed under the tour passed to showImage.
        assertEquals(tour, runBlocking { res.getFromCache(context) }?.tourId)
        // Deleting the server's copy means the second activity can only show the image from the
        // cache.
        file.delete()
        // Restored with a saved state into a new model, as after the process was dropped.
        val second = show(res, Bundle())!!
        waitUntil { shown(second) }
    }

    @Test
    fun failedDownloadShowsAnErrorAndNoImageStartsNothing() {
        // The file is missing on the server, so the activity must show the server's error text in
        // its header and set no drawable.
        val activity = show(ImageResource(server.baseUrl + "media/missing.png", 1))!!
        val found = ArrayList<View>()
        waitUntil { activity.headerView!!.findViewsWithText(found, "No such file: media/missing.png", View.FIND_VIEWS_WITH_TEXT); found.isNotEmpty() }
        assertFalse(shown(activity))
        // A null resource starts no activity, so show returns null.
        assertNull(show(null))
    }

    @Test
    fun cachedMediaIsStoredFoundAndRemoved() = runBlocking {
        // External storage is reported as mounted; the files are expected under
        // getExternalFilesDir in a folder built from the tour ID and the media type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val (a, b, c) = listOf("a", "b", "c").map { (cache("http://x/$it.mp3") as ApiCallSuccess).value }
        assertEquals(File(context.getExternalFilesDir(null), "tour_1/audio"), a.asFile(context)!!.parentFile)
        assertEquals("data", a.asFile(context)!!.readText())
        assertEquals(a, CachedMedia.loadByUrl(a.url, context))
        assertEquals(setOf(a, b, c), CachedMedia.loadByTourId(tour, context).toSet())
        CachedMedia.delete(a.url, context)
        assertFalse(a.existsOnFileSystem(context))
        // Deleting only the file, not the row, makes loadByUrl return null and drops that item
        // from loadByTourId, so a row whose file is gone counts as absent.
        b.asFile(context)!!.delete()
        assertNull(CachedMedia.loadByUrl(b.url, context))
        assertEquals(listOf(c), CachedMedia.loadByTourId(tour, context))
        CachedMedia.deleteByTourId(tour, context)
        assertFalse(c.existsOnFileSystem(context))
        assertEquals(emptyList<CachedMedia>(), CachedMedia.loadByTourId(tour, context))
    }

    @Test
    fun streamFailingWhileCopyingGivesTheFailureAndLeavesNoFile() {
        // The stream yields one byte and throws on the next read, so the failure happens partway
        // through the copy. A plain IOException becomes a processing error and a SocketException a
        // network failure.
        fun failing(e: IOException) = object : InputStream() {
            var sent = false
            override fun read(): Int = if (sent) throw e else 1.also { sent = true }
        }
        assertTrue(cache("http://x/a.mp3", failing(IOException())) is ApiCallProcessingError)
        assertTrue(cache("http://x/b.mp3", failing(SocketException())) is ApiCallNetworkFailure)
        // Neither partly written file may remain anywhere under the tour's folder.
        assertEquals(0, File(context.getExternalFilesDir(null), "tour_1").walk().count { it.isFile })
    }

    @Test
    fun audioPlaysTheCachedFileElseTheUrl() = runBlocking {
        // The provider hands every data source empty media info, which the shadow player needs
        // before it accepts setDataSource.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val audio = AudioResource("http://x/talk.mp3", 90, 4)
        val streamed = MediaPlayer()
        audio.setResourceInMediaPlayer(streamed, context)
        // With nothing cached the player gets the URL as a Uri data source; once the file is
        // cached it gets the local full path instead.
        assertEquals(DataSource.toDataSource(context, Uri.parse(audio.url)), shadowOf(streamed).dataSource)
        val cached = (cache(audio.url) as ApiCallSuccess).value
        val local = MediaPlayer()
        audio.setResourceInMediaPlayer(local, context)
        assertEquals(DataSource.toDataSource(cached.fullPath(context)), shadowOf(local).dataSource)
    }

    @Test
    fun audioLengthTextsAndJsonRoundTrip() {
        // formatAsMinutes writes minutes and two-digit seconds: 125 seconds is 2 minutes 5
        // seconds, giving 2:05, and 605 gives 10:05. The spoken text uses the singular word for 1,
        // and keeps an explicit 0 seconds for whole minutes such as 120.
        assertEquals(listOf("0:07", "2:05", "10:05"), listOf(7, 125, 605).map { AudioResource.formatAsMinutes(it) })
        assertEquals(listOf("one second", "45 seconds", "one minute and 5 seconds", "2 minutes and one second", "2 minutes and 0 seconds"),
            listOf(1, 45, 65, 121, 120).map { AudioResource.audioLengthForTalkBack(it, context.resources) })
        val audio = AudioResource("http://x/talk.mp3", 90, 4)
        // Serialising to compact JSON and parsing it back must give an equal resource.
        assertEquals(audio, AudioResource.fromJson(JsonUtil.parse(audio.toJson().toCompactJsonString())!!))
    }
}
