/*
 * Calls the server over HttpURLConnection on the IO dispatcher and turns each answer into an
 * ApiCallResult. Server calls go through call(), which adds baseUrl, and then request(), which may
 * answer a GET from a cache file. If not, request uses send() and maps the status code, writing a
 * converted 200 answer back into the cache. The cache file name is a SHA-256 of method, URL and
 * sorted parameters. Reused parameters therefore reuse the file, until flushCache empties the
 * folder or forceReload skips the read.
 */
package com.selvivan.http

import android.content.Context
import android.util.Base64
import com.selvivan.common.Logging
import com.selvivan.json.JsonField
import com.selvivan.json.JsonUtil
import com.selvivan.purchase.PaidTours
import com.selvivan.resource.CachedMedia
import com.selvivan.user.FacebookLoginFailure
import com.selvivan.user.FacebookLoginNewUser
import com.selvivan.user.FacebookLoginResult
import com.selvivan.user.FacebookLoginUserExists
import com.selvivan.user.LoginData
import com.selvivan.user.UserId
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Calls the web server at serverData.baseUrl. Every call sends the login parameters; GET answers
 * are kept in a folder of the cache dir and repeats are answered from it.
 */
class GMApiAccess(val serverData: GMServerData, val loginData: LoginData, val context: Context) : Logging {

    /**
     * One HTTP answer: status, raw body and every Set-Cookie value.
     */
    private class Answer(val code: Int, val body: ByteArray, val cookies: List<String>)

    /**
     * Built on each access; the folder is created only when a first answer is cached.
     */
    private val cacheDir: File
        get() = File(context.cacheDir, CACHE_FOLDER)

    suspend fun checkLoginData(loginData: LoginData): ApiCallResult<UserId> =
        call("POST", "checkLogin", loginData.toParamMap()) { UserId(json(it).string("userId")) }

    /**
     * The answer is parsed only so that a non-JSON body counts as a processing error.
     */
    suspend fun register(email: String): ApiCallResult<Unit> =
        call<Unit>("POST", "register", loginData.toParamMap() + ("email" to email)) { json(it) }

    suspend fun loginFacebookUser(token: String): ApiCallResult<FacebookLoginResult> =
        call("POST", "facebookLogin", loginData.toParamMap() + ("facebookToken" to token)) {
            // An answer with userId means the account exists, and one with registerUrl means a new
            // user must register. A JSON value that is not an object fails the cast and becomes a
            // processing error.
            val answer = json(it).value as JSONObject
            when {
                answer.has("userId") -> FacebookLoginUserExists(UserId(answer.getString("userId")), answer.getString("username"), token)
                answer.has("registerUrl") -> FacebookLoginNewUser(answer.getString("registerUrl"), token)
                else -> FacebookLoginFailure
            }
        }

    /**
     * The value is the answer's Set-Cookie headers, and the body is ignored.
     */
    suspend fun getLoginCookies(): ApiCallResult<List<String>> =
        call("POST", "loginCookies", loginData.toParamMap()) { it.cookies }

    /**
     * forceReload skips reading the cache but still writes the fresh answer to it.
     */
    suspend fun loadPaidTours(forceReload: Boolean): ApiCallResult<PaidTours> =
        call("GET", "paidTours", loginData.toParamMap(), cached = true, forceReload = forceReload) { PaidTours(json(it)) }

    /**
     * The names of the tours the filter selects, see the server's "tours" call.
     */
    suspend fun loadTourNames(filter: Map<String, String> = emptyMap()): ApiCallResult<List<String>> =
        call("GET", "tours", loginData.toParamMap() + filter, cached = true) { answer ->
            json(answer).toList().map { it.string("name") }
        }

    /**
     * Downloads any absolute URL; sends no login parameters, as the URL may lead elsewhere.
     */
    suspend fun loadMedia(url: String): ApiCallResult<ByteArray> =
        request("GET", url, emptyMap(), false, false) { it.body }

    /**
     * Deletes the cached answers but keeps the folder itself.
     */
    fun flushCache() {
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Blocks the calling thread until every cached media item is deleted.
     */
    fun removeDownloads(context: Context) {
        runBlocking {
            CachedMedia.loadAll(context).forEach { CachedMedia.deleteMedia(it, context) }
        }
    }

    /**
     * path is joined to baseUrl with nothing between them, so baseUrl has to end in a separator.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        params: Map<String, String>,
        cached: Boolean = false,
        forceReload: Boolean = false,
        convert: (Answer) -> T
    ): ApiCallResult<T> = request(method, serverData.baseUrl + path, params, cached, forceReload, convert)

    /**
     * 200 gives the converted answer (a conversion failure is an ApiCallProcessingError), 401/403
     * an ApiCallAuthError, other codes an ApiCallProcessingError with the server's "error" message.
     */
    private suspend fun <T> request(
        method: String,
        url: String,
        params: Map<String, String>,
        cached: Boolean,
        forceReload: Boolean,
        convert: (Answer) -> T
    ): ApiCallResult<T> = withContext(Dispatchers.IO) {
        // The key is computed for every request, but the file is read or written only when cached
        // is true.
        val cacheFile = File(cacheDir, cacheKey(method, url, params))
        try {
            if (cached && !forceReload && cacheFile.exists()) {
                // A cached answer is replayed as a 200 with no cookies and converted again.
                return@withContext ApiCallSuccess(convert(Answer(200, cacheFile.readBytes(), emptyList())))
            }
            val answer = send(method, url, params)
            when (answer.code) {
                200 -> {
                    // Converting before writing means an answer that fails conversion throws and
                    // is never cached.
                    val value = convert(answer)
                    if (cached) {
                        cacheDir.mkdirs()
                        cacheFile.writeBytes(answer.body)
                    }
                    ApiCallSuccess(value)
                }
                401, 403 -> ApiCallAuthError(errorMessage(answer))
                else -> ApiCallProcessingError(errorMessage(answer))
            }
        } catch (e: IOException) {
            // IOExceptions from the connection or the cache file count as network failures.
            logError("$method $url failed: ${e.message}", e)
            ApiCallNetworkFailure(e.message ?: e.javaClass.simpleName)
        } catch (e: Exception) {
            logError("Could not process the answer to $method $url: ${e.message}", e)
            // Any other exception, including one from convert, becomes a processing error.
            ApiCallProcessingError(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun send(method: String, url: String, params: Map<String, String>): Answer {
        // Keys and values are form-encoded, so {search: "old town"} gives search=old+town.
        val query = params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        // GET appends the query with "?" or, when the URL already has one, with "&". POST sends it
        // as the body, and other methods send no parameters.
        val fullUrl = if (method == "GET" && query.isNotEmpty()) url + (if ("?" in url) "&" else "?") + query else url
        val connection = URL(fullUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            // Basic auth is only sent when the server data has a password.
            serverData.basicAuthPassword?.let {
                val credentials = Base64.encodeToString("$BASIC_AUTH_USER:$it".toByteArray(), Base64.NO_WRAP)
                connection.setRequestProperty("Authorization", "Basic $credentials")
            }
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                // The body is written as platform-default bytes, while the header declares UTF-8.
                connection.outputStream.use { it.write(query.toByteArray()) }
            }
            val code = connection.responseCode
            // Error codes are read from the error stream, and a missing stream gives an empty
            // body.
            val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            // The status line's null key fails the case-insensitive match, so only Set-Cookie
            // values are kept.
            val cookies = connection.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
            return Answer(code, body, cookies)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * JsonUtil.parse giving null is turned into an exception, which request reports as a
     * processing error.
     */
    private fun json(answer: Answer): JsonField =
        JsonUtil.parse(String(answer.body)) ?: throw IllegalStateException("The answer is no JSON")

    /**
     * Uses the body's "error" text. If it is empty or the body is no JSON object, it falls back to
     * the status, for example "HTTP 500".
     */
    private fun errorMessage(answer: Answer): String =
        runCatching { JSONObject(String(answer.body)).optString("error") }.getOrNull()?.ifEmpty { null }
            ?: "HTTP ${answer.code}"

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun cacheKey(method: String, url: String, params: Map<String, String>): String {
        // Sorting makes {a, b} and {b, a} give the same key, and the result is 64 hex characters.
        val text = method + " " + url + " " + params.toSortedMap().entries.joinToString("&")
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val CACHE_FOLDER = "apiCache"
        private const val BASIC_AUTH_USER = "selvivan"
        /**
         * 10 seconds to connect, 30 seconds between reads.
         */
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
        private const val READ_TIMEOUT_MILLIS = 30_000
    }
}
