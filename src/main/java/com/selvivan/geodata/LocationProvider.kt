/*
 * Lets any implementing class fetch one current device location on demand. The implementer
 * supplies a context, a lifecycle and a way to ask for runtime permissions. A request first checks
 * location permission and asks for it if needed; the user's answer comes back through
 * onLocationRequestPermissionsResult. Once permission is granted, the code uses a cached last
 * known fix if it is recent enough. Otherwise it asks GPS once, then the network once, and finally
 * falls back to an older cached fix. Each location found is stored in a shared companion field and
 * passed to currentLocationResult with the original request code.
 */
package com.selvivan.geodata

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.selvivan.common.Logging

interface LocationProvider : Logging {

    companion object {

        private const val DEFAULT_MAX_AGE_SECONDS_FOR_LAST_KNOWN_LOCATION = 30

        /**
         * Shared by all implementers. Only non-null values are stored, so a later failed lookup
         * never clears an earlier fix.
         */
        var lastKnownLocation: Location? = null
            private set

        val lastKnownGeoPoint: GeoPoint?
            get() = lastKnownLocation?.let { GeoPoint(it) }

        fun setLastKnownLocation(location: Location?) {
            if (location != null)
                lastKnownLocation = location
        }

        /**
         * Fine and coarse permission must both be granted; if either is missing, permission counts
         * as not granted.
         */
        fun isLocationPermissionGranted(context: Context) =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    isCoarseLocationPermissionGranted(context)

        private fun isCoarseLocationPermissionGranted(context: Context) =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    }

    data class BestLastKnownLocation(
            val location: Location,
            val isRecentEnough: Boolean)

    /**
     * Codes are carried through the flow unchanged, so the implementer can tell which caller a
     * result belongs to.
     */
    object RequestCodes {
        const val NearGuidesList = 1
        const val TourImageList = 2
        const val NavigationView = 3
        const val MapView = 4
    }

    fun contextForLocationProvider(): Context

    fun lifecycleForLocationProvider(): Lifecycle

    /**
     * Implementers may override this; the default accepts fixes up to 30 seconds old.
     */
    val maxAgeSecondsForLastKnownLocation: Int
        get() = DEFAULT_MAX_AGE_SECONDS_FOR_LAST_KNOWN_LOCATION

    fun requestLocationPermissions(permissions: Array<out String>, requestCode: Int)

    fun requestCurrentLocation(requestCode: Int) {
        requestPermission(requestCode)
    }

    /**
     * Final callback for every request: null means permission was denied or no location was found.
     * The default does nothing.
     */
    fun currentLocationResult(location: Location?, requestCode: Int) {}

    fun locationPermissionResult(granted: Boolean, requestCode: Int) {
        if (granted)
            requestLocationWithPermission(requestCode)
        else
            currentLocationResult(null, requestCode)
    }

    /**
     * Only the first grant result is checked, and an empty array is treated as denied.
     */
    fun onLocationRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        val firstResult = grantResults.firstOrNull()
        if (firstResult == null || firstResult != PackageManager.PERMISSION_GRANTED) {
            locationPermissionResult(false, requestCode)
        } else {
            locationPermissionResult(true, requestCode)
        }
    }

    private fun requestPermission(requestCode: Int) {
        if (isLocationPermissionGranted(contextForLocationProvider()))
            locationPermissionResult(true, requestCode)
        else
            requestLocationPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                requestCode
            )
    }

    private fun requestLocationWithPermission(requestCode: Int) {
        // One provider instance serves the cached lookup and both single requests, and it is tied
        // to the implementer's lifecycle.
        val updatesProvider = LifecycleAwareLocationUpdatesProvider(contextForLocationProvider(), lifecycleForLocationProvider())

        val bestLastKnownLocation = getBestLastKnownLocation(updatesProvider)
        if (bestLastKnownLocation != null && bestLastKnownLocation.isRecentEnough) {
            logInfo("Last known location is recent enough - use it")
            setLastKnownLocation(bestLastKnownLocation.location)
            currentLocationResult(bestLastKnownLocation.location, requestCode)
            return
        }

        logInfo("Requesting GPS location...")
        updatesProvider.requestSingleLocation(LocationManager.GPS_PROVIDER) { gpsLocation ->
            if (gpsLocation != null) {
                logInfo("Got GPS location.")
                setLastKnownLocation(gpsLocation)
                currentLocationResult(gpsLocation, requestCode)
            } else {
                logInfo("Did not get a GPS location, requesting network location...")

                // Reached only when GPS returned nothing. It runs inside the GPS callback so the
                // two requests happen one after the other.
                updatesProvider.requestSingleLocation(LocationManager.NETWORK_PROVIDER) { networkLocation ->
                    val outLocation = when {
                        networkLocation != null -> {
                            logInfo("Got network location").let { networkLocation }
                        }
                        // When the network also fails, an older cached fix that is not recent
                        // enough is still returned here rather than null.
                        bestLastKnownLocation == null -> {
                            logInfo("No location available, returning null").let { null }
                        }
                        else -> {
                            logInfo("No network location available, using last known location.").let { bestLastKnownLocation.location }
                        }
                    }

                    // When outLocation is null, this leaves the shared field unchanged.
                    setLastKnownLocation(outLocation)
                    currentLocationResult(outLocation, requestCode)
                }
            }
        }
    }

    // Prefers the most accurate recent location; without one, falls back to the newest older location.
    private fun getBestLastKnownLocation(updatesProvider: LifecycleAwareLocationUpdatesProvider): BestLastKnownLocation? {
        // Cached fixes are read from every provider the location updates provider lists, and
        // providers with no cached fix are dropped.
        val providers = updatesProvider.allProviders()
        // Cutoff timestamp in epoch milliseconds. With the default 30 seconds, a fix taken 10
        // seconds ago counts as recent and one taken 40 seconds ago does not.
        val millisForLastKnownLocation = System.currentTimeMillis() - maxAgeSecondsForLastKnownLocation * 1000

        var bestLocation: Location? = null
        var bestTime = 0L
        var bestAccuracy = Float.MAX_VALUE

        logInfo("Requesting last known position for providers: " + providers.joinToString())

        providers
            .mapNotNull {
                updatesProvider.getLastKnownPosition(it)
            }
            .forEach {
                val accuracy = it.accuracy
                val time = it.time

                // Among recent fixes, the smallest accuracy radius wins regardless of age, for
                // example 5 m over 20 m.
                if (time > millisForLastKnownLocation && accuracy < bestAccuracy) {
                    bestLocation = it
                    bestTime = time
                    bestAccuracy = accuracy
                } else if (time < millisForLastKnownLocation && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                    bestLocation = it
                    bestTime = time
                }
            }

        return bestLocation?.let {
            // isRecentEnough is derived from the stored time, so when the chosen fix is an older
            // one it reports false.
            BestLastKnownLocation(it, bestTime > millisForLastKnownLocation)
        }
    }

}
