// A stand-in for the app's own web server, written for this project: a JDK HTTP server on the
// loopback interface that computes its answers from the users and tours in data.json and from what
// it is sent. Started by the tests and by the start command.
package com.selvivan.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths (relative to baseUrl), each taking its parameters from the query string or a form body:
 * checkLogin, register, facebookLogin, loginCookies, paidTours, tours, media/<name>.
 */
class StubServer private constructor(private val server: HttpServer, private val basicAuthPassword: String?) {

    private data class Tour(
        val id: String,
        val name: String,
        val city: String,
        val keywords: List<String>,
        val lat: Double,
        val lon: Double,
        val authorId: String,
        val inDefaultList: Boolean
    )

    private data class User(
        val userId: String,
        val username: String,
        val password: String,
        val email: String,
        val facebookToken: String?,
        val likedTourIds: List<String>
    )

    private class Refusal(val code: Int, message: String) : Exception(message)

    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    /**
     * Files in it are served under baseUrl + "media/<name>".
     */
    val mediaDir: File = Files.createTempDirectory("stubserver-media").toFile()

    private val tours: List<Tour>
    private val users: List<User>
    private val unregisteredFacebookTokens: List<String>
    private val registeredEmails: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val purchases = ConcurrentHashMap<String, MutableSet<String>>()
    // appUserId -> userId of the app installations that logged in, so that a Facebook login,
    // which keeps no password, is known on later calls.
    private val sessions = ConcurrentHashMap<String, String>()

    init {
        val data = JSONObject(StubServer::class.java.getResourceAsStream("/data.json")!!.use { String(it.readBytes()) })
        tours = objects(data.getJSONArray("tours")).map {
            Tour(it.getString("id"), it.getString("name"), it.getString("city"), strings(it.getJSONArray("keywords")),
                it.getDouble("lat"), it.getDouble("lon"), it.getString("authorId"), it.getBoolean("inDefaultList"))
        }
        users = objects(data.getJSONArray("users")).map {
            User(it.getString("userId"), it.getString("username"), it.getString("password"), it.getString("email"),
                it.optString("facebookToken").takeUnless { token -> it.isNull("facebookToken") || token.isEmpty() },
                strings(it.getJSONArray("likedTourIds")))
        }
        unregisteredFacebookTokens = strings(data.getJSONArray("unregisteredFacebookTokens"))
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
    }

    fun recordPurchase(userId: String, tourId: String) {
        purchases.getOrPut(userId) { ConcurrentHashMap.newKeySet() }.add(tourId)
    }

    fun stop() {
        server.stop(0)
        mediaDir.deleteRecursively()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix("/")
            if (basicAuthPassword != null && !basicAuthOk(exchange)) {
                exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"stubserver\"")
                throw Refusal(401, "Basic authentication required")
            }
            val params = params(exchange)
            if (path.startsWith("media/")) {
                val file = File(mediaDir, path.removePrefix("media/")).takeIf { it.isFile }
                    ?: throw Refusal(404, "No such file: $path")
                respond(exchange, 200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                return
            }
            val answer: Any = when (path) {
                "checkLogin" -> JSONObject().put("userId", authenticated(params).userId)
                "register" -> register(params["email"].orEmpty())
                "facebookLogin" -> facebookLogin(params["facebookToken"].orEmpty(), params["appUserId"])
                "loginCookies" -> loginCookies(exchange, authenticated(params))
                "paidTours" -> JSONObject().put("tourIds", JSONArray(purchases[authenticated(params).userId].orEmpty().sorted()))
                "tours" -> JSONArray(selectTours(params).map { JSONObject().put("id", it.id).put("name", it.name) })
                else -> throw Refusal(404, "Unknown path: $path")
            }
            respond(exchange, 200, answer.toString().toByteArray(), JSON)
        } catch (e: Refusal) {
            respond(exchange, e.code, JSONObject().put("error", e.message).toString().toByteArray(), JSON)
        } catch (e: Exception) {
            respond(exchange, 500, JSONObject().put("error", e.toString()).toString().toByteArray(), JSON)
        }
    }

    private fun register(email: String): JSONObject {
        if (!EMAIL.matches(email)) {
            throw Refusal(400, "Invalid email address: $email")
        }
        val known = users.any { it.email.equals(email, ignoreCase = true) }
        if (known || !registeredEmails.add(email.lowercase())) {
            throw Refusal(400, "The email address $email is already registered")
        }
        return JSONObject()
    }

    private fun facebookLogin(token: String, appUserId: String?): JSONObject {
        val user = users.firstOrNull { it.facebookToken != null && it.facebookToken == token }
        if (user != null && appUserId != null) sessions[appUserId] = user.userId
        return when {
            user != null -> JSONObject().put("userId", user.userId).put("username", user.username)
            token in unregisteredFacebookTokens ->
                JSONObject().put("registerUrl", baseUrl + "register?facebookToken=" + URLEncoder.encode(token, "UTF-8"))
            else -> JSONObject().put("result", "failure")
        }
    }

    private fun loginCookies(exchange: HttpExchange, user: User): JSONObject {
        val remember = sha256("${user.username}:${user.password}").take(16)
        exchange.responseHeaders.add("Set-Cookie", "rememberme=${user.userId}:$remember; Path=/")
        exchange.responseHeaders.add("Set-Cookie", "SESSIONID=${UUID.randomUUID()}; Path=/; HttpOnly")
        return JSONObject()
    }

    /**
     * One filter: near (nearest first, all tours), search (city, name or keyword, any case),
     * list (own / liked, needs credentials) or ids (a JSON array, in its order); none gives the
     * default list.
     */
    private fun selectTours(params: Map<String, String>): List<Tour> {
        params["near"]?.let { near ->
            val (lat, lon) = near.split(",").mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }
                ?: throw Refusal(400, "near must be <lat>,<lon>: $near")
            return tours.sortedBy { distanceKm(lat, lon, it.lat, it.lon) }
        }
        params["search"]?.let { query ->
            val q = query.trim()
            return tours.filter { tour ->
                (listOf(tour.city, tour.name) + tour.keywords).any { it.contains(q, ignoreCase = true) }
            }
        }
        params["list"]?.let { list ->
            val user = authenticated(params)
            return when (list) {
                "own" -> tours.filter { it.authorId == user.userId }
                "liked" -> user.likedTourIds.mapNotNull { id -> tours.firstOrNull { it.id == id } }
                else -> throw Refusal(400, "Unknown list: $list")
            }
        }
        params["ids"]?.let { ids ->
            val wanted = runCatching { strings(JSONArray(ids)) }.getOrNull()
                ?: throw Refusal(400, "ids must be a JSON array: $ids")
            return wanted.mapNotNull { id -> tours.firstOrNull { it.id == id } }
        }
        return tours.filter { it.inDefaultList }
    }

    /**
     * By the credentials when they are sent, else by the app installation's earlier login.
     */
    private fun authenticated(params: Map<String, String>): User {
        val user = if (params.containsKey("username")) {
            users.firstOrNull { it.username == params["username"] && it.password == params["password"] }
        } else {
            users.firstOrNull { it.userId == sessions[params["appUserId"]] }
        }
        user ?: throw Refusal(401, "Wrong username or password")
        params["appUserId"]?.let { sessions[it] = user.userId }
        return user
    }

    private fun basicAuthOk(exchange: HttpExchange): Boolean {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return false
        val decoded = runCatching { String(Base64.getDecoder().decode(header.removePrefix("Basic ").trim())) }.getOrNull()
        return decoded?.substringAfter(":", "") == basicAuthPassword
    }

    private fun params(exchange: HttpExchange): Map<String, String> {
        val body = if (exchange.requestMethod == "POST") String(exchange.requestBody.readBytes()) else ""
        return listOfNotNull(exchange.requestURI.rawQuery, body)
            .flatMap { it.split("&") }
            .filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
    }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray, contentType: String) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        /**
         * Starts a server on a free loopback port; with a password it wants basic auth carrying it.
         */
        @JvmStatic
        @JvmOverloads
        fun start(basicAuthPassword: String? = null): StubServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return StubServer(server, basicAuthPassword).also { server.start() }
        }

        private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

        private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

        private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Great-circle distance.
         */
        private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(a))
        }
    }
}
