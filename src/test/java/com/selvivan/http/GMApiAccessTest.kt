/*
 * Exercises GMApiAccess directly against a test server that is started before and stopped after
 * each test. It checks how results are classed as success, network failure or processing error,
 * and how the answer cache behaves. access() builds a client for a fixed app user, with
 * credentials and base URL that a test can override.
 */
package com.selvivan.http

import android.content.Context
import com.selvivan.purchase.PaidTours
import com.selvivan.stubserver.StubServer
import com.selvivan.tour.TourId
import com.selvivan.user.LoginData
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GMApiAccessTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * The first argument of GMServerData is false and the third is null in every client built
     * here; only the base URL varies.
     */
    private fun access(username: String = "anna", password: String = "anna-secret", baseUrl: String = server.baseUrl) =
        GMApiAccess(GMServerData(false, baseUrl, null), LoginData("app-user", username, password, context), context)

    @Test
    fun unreachableServerGivesANetworkFailure() = runBlocking {
        // Binding port 0 and closing the socket gives a port that nothing listens on, so the
        // connection is refused and the call must report a network failure rather than a
        // processing error.
        val closedPort = ServerSocket(0).use { it.localPort }
        val result = access(baseUrl = "http://127.0.0.1:$closedPort/").loadTourNames()
        assertTrue(result.toString(), result is ApiCallNetworkFailure)
    }

    @Test
    fun serverRefusalGivesAProcessingErrorWithTheServersMessage() = runBlocking {
        // The address is already registered on the test server, so the server's refusal text comes
        // through unchanged as errorAsString.
        val result = access().register("anna@example.com")
        assertTrue(result.toString(), result is ApiCallProcessingError)
        assertEquals("The email address anna@example.com is already registered", (result as ApiCallFailure).errorAsString)
    }

    @Test
    fun cachedAnswerIsFetchedAnewAfterFlushCache() = runBlocking {
        val access = access()
        assertEquals(ApiCallSuccess(PaidTours.empty), access.loadPaidTours(false))
        server.recordPurchase("1", "3")
        // The second load still returns the cached empty answer despite the new purchase; only
        // after flushCache does the next load reach the server.
        assertEquals(ApiCallSuccess(PaidTours.empty), access.loadPaidTours(false))
        access.flushCache()
        assertEquals(ApiCallSuccess(PaidTours(setOf(TourId("3")))), access.loadPaidTours(false))
    }
}
