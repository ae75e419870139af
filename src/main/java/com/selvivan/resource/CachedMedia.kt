/*
 * Caches downloaded media as a file under the app's external files directory, with a matching row
 * in the "media" SQLite table. The companion's create copies a stream into a uniquely named file
 * under a per-tour, per-type folder, then saves a row holding the file's relative path and size.
 * The loaders query by URL or tour and turn rows into instances through fromCursor. Deletion
 * removes the file first and then the row. A stored fileName is resolved against the external
 * files directory unless it is already absolute.
 */
package com.selvivan.resource

import android.content.Context
import android.database.Cursor
import com.selvivan.common.DateUtil
import com.selvivan.common.Logging
import com.selvivan.db.BaseSQLiteQueries
import com.selvivan.db.SQLiteObject
import com.selvivan.http.ApiCallNetworkFailure
import com.selvivan.http.ApiCallProcessingError
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.TourId
import hirondelle.date4j.DateTime
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.Serializable
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

/**
 * fileName is either an absolute path or a path relative to the external files directory; create
 * builds instances with id -1 before saving them.
 */
data class CachedMedia(
        override val id: Long,
        val mediaType: MediaType,
        val created: DateTime,
        val tourId: TourId,
        val url: String,
        private val fileName: String,
        val sizeInBytes: Int
) : SQLiteObject<CachedMedia> {

    /**
     * Points each instance at the companion, so the table name, columns and open helper are all
     * shared.
     */
    override val queries = Companion

    override val idFieldName: String
        get() = ID

    /**
     * Returns a copy rather than changing this instance, since every property is a val.
     */
    override fun withId(id: Long): CachedMedia = copy(id = id)

    /**
     * Opening a missing file throws FileNotFoundException, and the caller owns the returned stream
     * and must close it.
     */
    fun asInputStream(context: Context): FileInputStream? = this.asFile(context)?.let { FileInputStream(it) }

    fun fullPath(context: Context): String? {
        // Absolute paths come back unchanged, while a relative path such as
        // "tour_42/image/image123.jpg" is joined to the external files directory.
        if (fileName.startsWith("/")) {
            return fileName
        }
        else {
            // Gives null when that directory is unavailable, so asFile and asInputStream also give
            // null and existsOnFileSystem gives false.
            return FileUtil.externalFilesDir(context)?.let { File(it, fileName).absolutePath }
        }
    }

    fun asFile(context: Context): File? = this.fullPath(context)?.let { File(it) }

    fun existsOnFileSystem(context: Context): Boolean = this.asFile(context)?.exists() ?: false

    /**
     * The keys are the same column names that CREATE_TABLE declares.
     */
    override fun asMap(): Map<String, Serializable> = mapOf(
            ID to this.id,
            MEDIA_TYPE to this.mediaType.typeAsString,
            CREATED to this.created,
            URL to this.url,
            TOUR_ID to this.tourId,
            FILE_NAME to this.fileName,
            SIZE_IN_BYTES to this.sizeInBytes
    )

    override fun identity(): CachedMedia = this

    companion object : BaseSQLiteQueries<CachedMedia>, Logging {

        override val tableName = "media"

        override val ID = "id"

        /**
         * The column order here must match the cursor indexes 0 to 6 used in fromCursor.
         */
        val CREATE_TABLE = StringBuilder()
                .append("create table ")
                .append(tableName)
                .append(" ( ")
                .append(ID).append(" ").append("INTEGER")
                .append(" PRIMARY KEY ASC AUTOINCREMENT, ")
                .append(MEDIA_TYPE).append(" ").append("TEXT")
                .append(", ")
                .append(CREATED).append(" ").append("TEXT")
                .append(", ")
                .append(TOUR_ID).append(" ").append("TEXT")
                .append(", ")
                .append(URL).append(" ").append("TEXT")
                .append(", ")
                .append(FILE_NAME).append(" ").append("TEXT")
                .append(", ")
                .append(SIZE_IN_BYTES).append(" ").append("INTEGER")
                .append(" )")
                .append(";")
                .toString()

        override val openHelper = CachedMediaDbOpenHelper

        /**
         * The queries pass null for the column list, so the cursor returns every column in table
         * order, which these fixed indexes depend on.
         */
        override fun fromCursor(cursor: Cursor): CachedMedia = CachedMedia(id = cursor.getInt(0).toLong(),
                mediaType = MediaType.fromString(cursor.getString(1)),
                created = DateTime(cursor.getString(2)),
                tourId = TourId(cursor.getString(3)),
                url = cursor.getString(4),
                fileName = cursor.getString(5),
                sizeInBytes = cursor.getInt(6))

        suspend fun loadByUrl(url: String, context: Context): CachedMedia? {
            return withDatabase(context, true) {
                db ->
                val result = db.query(tableName, null, "$URL=?", arrayOf(url), null, null, null)
                // getOnlyRow reduces the cursor to a single row, or null when there is none.
                var media = getOnlyRow(result)
                // A row whose file has vanished is reported as absent, and the row is removed only
                // while the SD card is available, so an unmounted card does not wipe the table.
                if (media != null && !media.existsOnFileSystem(context)) {
                    if (Resource.isSdCardAvailable()) {
                        // Only drop the row when the SD card is available.
                        deleteInDb(media.id, db)
                    }
                    media = null
                }
                media
            }
        }

        /**
         * When withDatabase yields null, the result falls back to an empty list.
         */
        suspend fun loadByTourId(tourId: TourId, context: Context): List<CachedMedia> {
            return withDatabase(context, true) {
                db ->
                val result = db.query(tableName, null, "$TOUR_ID=?", arrayOf(tourId.value), null, null, null)
                getAllRows(result)
            } ?: emptyList()
        }

        suspend fun delete(url: String, context: Context) {

            // If loadByUrl finds the row but not its file, it may already have deleted the row and
            // returns null, so nothing more happens here.
            loadByUrl(url, context)?.let {
                media ->
                deleteMedia(media, context)
            }
        }

        suspend fun deleteMedia(media: CachedMedia, context: Context) {
            // The file is deleted before the row. Any exception is logged and swallowed, so the
            // caller never learns of a failure. A file delete that returns false still lets the
            // row be removed.
            try {
                // DO THIS ON IO thread
                withContext(Dispatchers.IO) {
                    media.asFile(context)?.delete()
                    withDatabase(context, true) {
                        db ->
                        deleteInDb(media.id, db)
                    }
                }
            }
            catch (e: Throwable) {
                logError("Could not delete file ${media.fileName}:${e.message}", e)
            }
        }

        suspend fun deleteByTourId(tourId: TourId, context: Context) {
            // Each media item is deleted in turn, and a failure on one does not stop the others.
            loadByTourId(tourId, context).forEach {
                media ->
                deleteMedia(media, context)
            }
        }

        suspend fun create(url: String, content: InputStream, tourId: TourId, mediaType: MediaType, context: Context): ApiCallResult<CachedMedia> {
            val filePath = copyToExternalStorage(context, url, content, tourId, mediaType)
            // mapSuspend turns the copied file's FilePath into a CachedMedia and saves it, with
            // the size read from the file on disk.
            return filePath.mapSuspend {
                val media = CachedMedia(
                        id = -1,
                        mediaType = mediaType,
                        created = DateUtil.now(),
                        url = url,
                        tourId = tourId,
                        fileName = it.relativePath,
                        sizeInBytes = FileUtils.sizeOf(it.file).toInt())

                media.save(context)
            }
        }

        private data class FilePath(val file: File, val relativePath: String)

        private fun copyToExternalStorage(context: Context, url: String, content: InputStream, tourId: TourId, mediaType: MediaType): ApiCallResult<FilePath> {

            /**
             * For tour "42" with typeAsString "image", this gives "tour_42/image".
             */
            val folder = "tour_${tourId.value}/${mediaType.typeAsString}"

            /**
             * Returns a processing error before any output file is created.
             */
            val external = FileUtil.getOrCreateDirInExternalFiles(folder, context) ?:
                            return ApiCallProcessingError("Could not create file on SD card for URL: $url")

            var output: FileOutputStream? = null
            var outputFile: File? = null
            var result: ApiCallResult<FilePath>

            try {
                val fileEnding = mediaType.extractFileNameEnding(url)
                // createTempFile picks a unique name, for example "image1234.jpg" for ending
                // "jpg", and nothing removes it automatically.
                outputFile = File.createTempFile(mediaType.typeAsString, "." + fileEnding, external)

                output = FileOutputStream(outputFile)

                IOUtils.copy(content, output)
                // The relative path, for example "tour_42/image/image1234.jpg", is what create
                // stores as fileName.
                result = ApiCallSuccess(FilePath(outputFile, folder + "/" + outputFile.name))
            }
            catch (e: SocketTimeoutException) {
                logError("Socket timeout when copying file to external storage: $url", e)
                deleteFile(outputFile, url)
                result = ApiCallNetworkFailure("Socket timeout")
            }
            catch (e: SocketException) {
                logError("Socket exception when copying file to external storage: $url", e)
                deleteFile(outputFile, url)
                result = ApiCallNetworkFailure("Connection reset")
            }
            catch (e: Throwable) {
                logError("Error copying file to external storage: $url", e)
                deleteFile(outputFile, url)
                result = ApiCallProcessingError("Error copying file to SD Card")
            }
            finally {
                // The content stream is closed here as well as the output, so callers must not
                // reuse it after create.
                try {
                    output?.close()
                    content.close()
                }
                catch (e: Throwable) {
                    logError("Error closing streams for $url", e)
                }
            }

            return result
        }


        /**
         * A null file means the failure happened before createTempFile succeeded, so there is
         * nothing to remove.
         */
        private fun deleteFile(file: File?, url: String) {
            if (file != null) {
                try {
                    file.delete()
                }
                catch (e: Throwable) {
                    logError("Error closing output stream or deleting file for $url", e)
                }
            }
        }

        /**
         * These column names are shared by CREATE_TABLE, asMap and the query selections.
         */
        private const val URL = "url"
        private const val MEDIA_TYPE = "mediaType"
        private const val CREATED = "created"
        private const val TOUR_ID = "tourId"
        private const val FILE_NAME = "fileName"
        private const val SIZE_IN_BYTES = "sizeInBytes"
    }
}
