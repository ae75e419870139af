/*
 * Wraps the app's SharedPreferences as one process-wide store for login data, server settings,
 * histories, recent searches, purchases and per-tour flags. Reads go straight to prefs, and writes
 * go through the inherited edit helper. Four values are also exposed as LiveData so screens update
 * when they change. Each LiveData is filled from prefs on first access and afterwards refreshed by
 * the write methods here. The constructor is private, so the store is obtained through
 * getInstance.
 */
package com.selvivan.common

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selvivan.http.GMApiAccess
import com.selvivan.http.GMServerData
import com.selvivan.json.JsonUtil
import com.selvivan.purchase.PaidTours
import com.selvivan.purchase.PendingPurchase
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.user.LoginData
import com.selvivan.user.UserId

class PreferencesStore private constructor(context: Context): BasePreferencesStore(context) {

    /**
     * Backing holders for the public LiveData getters; their value stays null until the matching
     * getter is first read.
     */
    private val _loginLiveData = MutableLiveData<LoginData>()

    private val _lastSearchesLiveData = MutableLiveData<List<String>>()

    private val _pendingPurchases = MutableLiveData<Set<PendingPurchase>>()

    private val _paidTours = MutableLiveData<PaidTours>()

    /**
     * Applies the edit, then re-reads all login fields and posts them. postValue delivers on the
     * main thread later, so observers see the change asynchronously and callers may run on any
     * thread.
     */
    private fun editLoginData(operations: (SharedPreferences.Editor) -> Unit) {
        edit(operations)
        _loginLiveData.postValue(getLoginData())
    }

    /**
     * The first read fills the value synchronously with setValue, so that first access must happen
     * on the main thread; the three getters below follow the same pattern.
     */
    val loginLiveData: LiveData<LoginData>
        get() {
            if (_loginLiveData.value == null) {
                _loginLiveData.value = getLoginData()
            }
            return _loginLiveData
        }

    val lastSearchesLiveData: LiveData<List<String>>
        get() {
            if (_lastSearchesLiveData.value == null) {
                _lastSearchesLiveData.value = getLastSearches()
            }
            return _lastSearchesLiveData
        }

    val pendingPurchasesLiveData: LiveData<Set<PendingPurchase>>
        get() {
            if (_pendingPurchases.value == null) {
                _pendingPurchases.value = getPendingPurchases()
            }
            return _pendingPurchases
        }

    val paidToursLiveData: LiveData<PaidTours>
        get() {
            if (_paidTours.value == null) {
                _paidTours.value = getPaidTours()
            }
            return _paidTours
        }

    /**
     * Builds a fresh LoginData on each call. A missing user id key gives userId null, which makes
     * the home header hide its own-guides button.
     */
    fun getLoginData(): LoginData {
        return LoginData(
            username = prefs.getString(USERNAME_PARAM, null),
            password = prefs.getString(PASSWORD_PARAM, null),
            userId = prefs.getString(USERID_PARAM, null)?.let { UserId(it) },
            noLoginWanted = prefs.getBoolean(NO_LOGIN_WANTED, false),
            appUserId = prefs.getString(APP_USER_ID_PARAM, null) ?: LoginData.createNewAppUserId().apply {
                // If no app user id is stored yet, a new one is generated and persisted here, so
                // the first call writes to prefs and later calls return the same id;
                // removeLoginData does not delete this key.
                edit { it.putString(APP_USER_ID_PARAM, this) }
            },
            appVariant = AppVariant.create(context),
            registrationPendingEmail = prefs.getString(REGISTRATION_PENDING_EMAIL, null)
        )
    }

    /**
     * Only the user id key counts; a stored username or password alone does not make this true.
     */
    fun isLoginDataOk() = prefs.contains(USERID_PARAM)

    /**
     * Blank strings for the alternative server and the password become null, and the main server
     * is the default. For example, useMainServer false with a stored password "" still gives
     * basicAuthPassword null.
     */
    fun getServerData(): GMServerData {
        return GMServerData(
            useMainServer = prefs.getBoolean(USE_MAIN_SERVER, true),
            alternativeServer = prefs.getString(ALTERNATIVE_SERVER, null)?.ifBlank { null },
            basicAuthPassword = prefs.getString(BASIC_AUTH_PASSWORD, null)?.ifBlank { null }?.takeUnless { prefs.getBoolean(USE_MAIN_SERVER, true) } //only use, if no main server is used
        )
    }

    fun setUsernameForComments(username: String) {
        edit { it.putString(USERNAME_FOR_COMMENTS, username) }
    }

    fun getUsernameForComments(): String? =
        prefs.getString(USERNAME_FOR_COMMENTS, null)


    /**
     * True until setStartScreenSeen has been called once, since the flag defaults to false.
     */
    fun isStartScreenSeenForTheFirstTime(): Boolean =
        prefs.getBoolean(STARTSCREEN_SEEN, false).not()

    fun setStartScreenSeen() {
        edit { it.putBoolean(STARTSCREEN_SEEN, true) }
    }

    fun setUseMainServer(useMainServer: Boolean) {
        edit { it.putBoolean(USE_MAIN_SERVER, useMainServer) }
    }

    fun setBasicAuthPassword(password: String?) {
        edit { it.putString(BASIC_AUTH_PASSWORD, password) }
    }

    fun setAlternativeServer(server: String?) {
        edit { it.putString(ALTERNATIVE_SERVER, server) }
    }

    fun setNoLoginWanted() {
        // This clears the credentials and sets the flag that getLoginData reports as
        // noLoginWanted.
        removeLoginData(true)
    }

    /**
     * Clears the credentials, the pending registration email and the Facebook token, but keeps the
     * app user id and the comment username. Going through editLoginData notifies login observers.
     * With false the user is only logged out; with true the no-login choice is recorded.
     */
    fun removeLoginData(noLoginWanted: Boolean) {
        editLoginData {
            it.remove(USERNAME_PARAM)
            it.remove(PASSWORD_PARAM)
            it.remove(USERID_PARAM)
            it.remove(REGISTRATION_PENDING_EMAIL)
            it.remove(FACEBOOK_ACCESS_TOKEN)
            it.putBoolean(NO_LOGIN_WANTED, noLoginWanted)
        }
    }

    /**
     * Only adds the email; any stored credentials remain.
     */
    fun setRegistrationPending(email: String) {
        editLoginData { it.putString(REGISTRATION_PENDING_EMAIL, email) }
    }

    /**
     * Uses plain edit, so login observers are not notified; storeLoginData also writes this key.
     */
    fun storeFacebookAccessToken(token: String) {
        edit { it.putString(FACEBOOK_ACCESS_TOKEN, token) }
    }

    fun getStoredFacebookAccessToken(): String? = prefs.getString(FACEBOOK_ACCESS_TOKEN, null)

    /**
     * Each tour has its own key, and an absent key reads as false.
     */
    fun storeMapDownloadedForTour(downloaded: Boolean, tourId: TourId) {
        edit { it.putBoolean(mapDownloadedForTourParam(tourId), downloaded) }
    }

    fun isMapDownloadedForTour(tourId: TourId): Boolean =
        prefs.getBoolean(mapDownloadedForTourParam(tourId), false)

    /**
     * SharedPreferences treats putString with null as remove, so a null password or token deletes
     * any stored one. NO_LOGIN_WANTED is reset to false because a login is being stored.
     */
    fun storeLoginData(username: String, password: String?, userId: UserId, facebookAccessToken: String? = null) {
        editLoginData {
            it.putString(USERNAME_PARAM, username)
            it.putString(PASSWORD_PARAM, password)
            it.putString(FACEBOOK_ACCESS_TOKEN, facebookAccessToken)
            it.putString(USERID_PARAM, userId.value)
            it.putBoolean(NO_LOGIN_WANTED, false)
        }
    }

    /**
     * Stored as a JSON array string; a missing key or a null parse result yields an empty list.
     * Each element goes to HistoryEntry with a lambda that wraps its id in TourId.
     */
    fun getTourHistory(): List<HistoryEntry<TourId>> =
        JsonUtil.parse(prefs.getString(TOUR_HISTORY, null))?.toList()?.map { HistoryEntry(it) { id -> TourId(id) } } ?: emptyList()
    
    /**
     * Overwrites the whole stored history, so callers pass the full list rather than a change.
     */
    fun replaceTourHistory(entries: List<HistoryEntry<TourId>>) {
        edit { it.putString(TOUR_HISTORY, JsonUtil.toJson(entries)) }
    }

    fun removeTourHistory() {
        edit { it.remove(TOUR_HISTORY) }
    }

    fun getTourPointHistory(): List<HistoryEntry<TourPointId>> = JsonUtil.parse(prefs.getString(TOUR_POINT_HISTORY, null))?.toList()?.map { HistoryEntry(it) { id -> TourPointId(id) } } ?: emptyList()

    fun replaceTourPointHistory(entries: List<HistoryEntry<TourPointId>>) {
        edit { it.putString(TOUR_POINT_HISTORY, JsonUtil.toJson(entries)) }
    }

    /**
     * Each parsed element is turned into a string with toString; a missing key gives an empty
     * list.
     */
    fun getLastSearches(): List<String> =
        JsonUtil.parse(prefs.getString(LAST_SEARCHES, null))?.toList()?.map { it.toString() } ?: emptyList()

    fun addLastSearch(query: String) {
        // The new query goes first, duplicates are dropped before the list is cut to 30, and the
        // newest spelling wins because duplicates ignore case and outer whitespace. For example,
        // adding "ROME" to ["rome ", "Paris"] gives ["ROME", "Paris"].
        val newList = (listOf(query) + getLastSearches()).distinctBy { it.trim().lowercase() }.take(30)
        // setValue needs the main thread; the LiveData is updated before prefs are written.
        this._lastSearchesLiveData.value = newList
        edit { it.putString(LAST_SEARCHES, JsonUtil.toJson(newList)) }
    }

    fun removeTourPointHistory() {
        edit { it.remove(TOUR_POINT_HISTORY) }
    }

    /**
     * A missing key gives an empty set; elements are mapped through PendingPurchase and collapse
     * by its equality.
     */
    fun getPendingPurchases() = prefs.getString(PENDING_PURCHASES, null)?.let { JsonUtil.parse(it)?.toList()?.map { PendingPurchase(it) }?.toSet() } ?: emptySet()

    fun addPendingPurchase(tourId: TourId) {
        // Reads the stored set, adds an entry stamped with the current time and writes it back
        // through putPendingPurchases, which also updates the LiveData.
        putPendingPurchases(getPendingPurchases() + PendingPurchase(tourId, DateUtil.now()))
    }

    fun removePendingPurchase(tourId: TourId) {
        // Drops every entry for this tour, whatever its timestamp.
        putPendingPurchases(getPendingPurchases().filter { it.tourId != tourId }.toSet())
    }

    /**
     * Prefs are written before the LiveData; setValue requires the main thread.
     */
    fun putPendingPurchases(purchases: Set<PendingPurchase>) {
        edit { it.putString(PENDING_PURCHASES, JsonUtil.toJson(purchases)) }
        _pendingPurchases.value = purchases
    }

    /**
     * A missing key or a null parse result falls back to PaidTours.empty.
     */
    fun getPaidTours(): PaidTours = prefs.getString(PAID_TOURS, null)?.let {
        val json = JsonUtil.parse(it)
        json?.let { PaidTours(json) }
    } ?: PaidTours.empty

    fun putPaidTours(paidTours: PaidTours) {
        // Compares with the stored value using PaidTours equality; an equal value skips both the
        // write and the observer notification.
        if (getPaidTours() != paidTours) {
            edit { it.putString(PAID_TOURS, JsonUtil.toJson(paidTours)) }
            _paidTours.value = paidTours
        }
    }

    /**
     * Built anew on each call from the current server and login data, so settings changes apply to
     * the next call.
     */
    fun getApiAccess() =
        GMApiAccess(getServerData(), getLoginData(), context)

    companion object {
        private var instance: PreferencesStore? = null

        private const val USERNAME_FOR_COMMENTS = "usernameForComments"
        private const val USERNAME_PARAM = "username"
        private const val PASSWORD_PARAM = "password"
        private const val USERID_PARAM = "userId"
        private const val NO_LOGIN_WANTED = "noLoginWanted"
        private const val APP_USER_ID_PARAM = "appUserId"
        private const val REGISTRATION_PENDING_EMAIL = "registrationPendingEmail"
        private const val FACEBOOK_ACCESS_TOKEN = "facebookAccessToken"
        private const val STARTSCREEN_SEEN = "startscreenSeen"
        private const val TOUR_HISTORY = "tourHistory"
        private const val TOUR_POINT_HISTORY = "tourPointHistory"
        private const val LAST_SEARCHES = "lastSearches"
        private const val PENDING_PURCHASES = "pendingPurchasesSet"
        private const val PAID_TOURS = "paidTours"

        // For example, a TourId whose value is "42" maps to the key "mapDownloadedForTour42".
        internal fun mapDownloadedForTourParam(tourId: TourId): String = "mapDownloadedForTour" + tourId.value

        private const val USE_MAIN_SERVER = "useMainServer"
        private const val BASIC_AUTH_PASSWORD = "basicAuthPassword"
        private const val ALTERNATIVE_SERVER = "alternativeServer"

        // synchronized makes concurrent first calls share one instance. The application context is
        // kept, so the singleton does not hold on to an activity passed in.
        fun getInstance(context: Context): PreferencesStore {
            return synchronized(this) {
                instance ?: PreferencesStore(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
