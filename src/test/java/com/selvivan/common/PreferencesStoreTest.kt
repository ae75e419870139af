/*
 * Checks PreferencesStore round trips and rules on the fresh store that AppTest provides:
 * histories and pending purchases, last searches, paid-tour change notices, server data and JSON
 * parsing.
 */
package com.selvivan.common

import com.selvivan.AppTest
import com.selvivan.http.GMServerData
import com.selvivan.json.JsonUtil
import com.selvivan.purchase.PaidTours
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PreferencesStoreTest : AppTest() {

    @Test
    fun historiesPendingPurchasesAndMapFlagsAreKeptPerTour() {
        val tours = listOf(HistoryEntry(TourId("2"), DateUtil.now()), HistoryEntry(TourId("1"), DateUtil.now()))
        val points = listOf(HistoryEntry(TourPointId("7"), DateUtil.now()))
        preferences.replaceTourHistory(tours)
        preferences.replaceTourPointHistory(points)
        assertEquals(tours, preferences.getTourHistory())
        assertEquals(points, preferences.getTourPointHistory())

        preferences.addPendingPurchase(TourId("1"))
        preferences.addPendingPurchase(TourId("2"))
        // Removing one pending purchase leaves the others in place.
        preferences.removePendingPurchase(TourId("1"))
        assertEquals(listOf(TourId("2")), preferences.getPendingPurchases().map { it.tourId })

        preferences.storeMapDownloadedForTour(true, TourId("1"))
        assertTrue(preferences.isMapDownloadedForTour(TourId("1")))
        assertFalse(preferences.isMapDownloadedForTour(TourId("2")))
    }

    @Test
    fun lastSearchesPutTheNewestFirstCutAt30AndDropRepeats() {
        (1..31).forEach { preferences.addLastSearch("q$it") }
        // Of 31 searches, the 30 newest stay, newest first, and q1 is dropped.
        assertEquals((31 downTo 2).map { "q$it" }, preferences.getLastSearches())
        // A repeat matched ignoring case and outer spaces moves to the front as typed, and the old
        // q30 entry goes, keeping the size at 30.
        preferences.addLastSearch(" Q30 ")
        assertEquals(listOf(" Q30 ", "q31", "q29"), preferences.getLastSearches().take(3))
        assertEquals(30, preferences.lastSearchesLiveData.value!!.size)
        assertEquals("q2", preferences.getLastSearches().last())
    }

    @Test
    fun paidToursNotifyOnlyOnAChange() {
        val seen = mutableListOf<PaidTours>()
        // observeForever delivers the current value at once, which is the empty set.
        preferences.paidToursLiveData.observeForever { seen += it }
        val paid = PaidTours(setOf(TourId("1")))
        preferences.putPaidTours(paid)
        // An equal set causes no second notice.
        preferences.putPaidTours(PaidTours(setOf(TourId("1"))))
        assertEquals(listOf(PaidTours.empty, paid), seen)
        assertEquals(paid, preferences.getPaidTours())
    }

    @Test
    fun basicAuthPasswordIsUsedOnlyOffTheMainServer() {
        preferences.setBasicAuthPassword("pw")
        preferences.setAlternativeServer("http://alt/")
        assertEquals(GMServerData(false, "http://alt/", "pw"), preferences.getServerData())
        preferences.setUseMainServer(true)
        // On the main server the password is not returned, though the alternative server stays
        // stored.
        assertEquals(GMServerData(true, "http://alt/", null), preferences.getServerData())
    }

    @Test
    fun badJsonParsesToNull() {
        // Truncated JSON and null input both give null.
        assertNull(JsonUtil.parse("{\"a\":"))
        assertNull(JsonUtil.parse(null))
    }
}
