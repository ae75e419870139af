/*
 * Gets positions from the platform location manager: the last known fix of a provider, or one
 * fresh fix with a timeout. A single request is ended by whichever comes first: the first fix, the
 * timeout or the lifecycle's destruction. Then its listener, timer and observer are all removed.
 * The permission check is left to callers.
 */
package com.selvivan.geodata

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selvivan.common.Logging

/**
 * Reads positions from the location manager. Updates asked for here stop when the lifecycle ends.
 * The callers check the location permission first.
 */
@SuppressLint("MissingPermission")
class LifecycleAwareLocationUpdatesProvider(context: Context, private val lifecycle: Lifecycle) : Logging {

    /**
     * Looked up once, when the provider is built.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun allProviders(): List<String> = locationManager.allProviders

    /**
     * Errors from the location manager, such as an unknown provider or missing permission, are
     * logged and give null.
     */
    fun getLastKnownPosition(provider: String): Location? =
        try {
            locationManager.getLastKnownLocation(provider)
        } catch (e: RuntimeException) {
            logError("No last known position from $provider", e)
            null
        }

    /**
     * Calls back once, on the main thread, with the first fix, or with null when the provider is
     * off or no fix comes within SINGLE_LOCATION_TIMEOUT_MILLIS.
     */
    fun requestSingleLocation(provider: String, onResult: (Location?) -> Unit) {
        // An unknown or disabled provider calls back with null right away, on the caller's thread,
        // before this method returns.
        if (!locationManager.allProviders.contains(provider) || !locationManager.isProviderEnabled(provider)) {
            onResult(null)
            return
        }
        val handler = Handler(Looper.getMainLooper())
        // Both the listener and the timeout call finish, and this flag lets only the first of them
        // call back.
        var finished = false
        // Declared before they exist because stop() refers to all three.
        lateinit var listener: LocationListener
        lateinit var timeout: Runnable
        lateinit var observer: LifecycleEventObserver

        fun stop() {
            finished = true
            locationManager.removeUpdates(listener)
            handler.removeCallbacks(timeout)
            lifecycle.removeObserver(observer)
        }

        fun finish(location: Location?) {
            if (!finished) {
                stop()
                onResult(location)
            }
        }

        // The first update ends the request, so only one fix is delivered.
        listener = LocationListener { finish(it) }
        timeout = Runnable { finish(null) }
        // Destroying the lifecycle stops the request without any callback.
        observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && !finished) stop()
        }
        // Zero time and distance ask for the first fix as soon as it comes.
        locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        handler.postDelayed(timeout, SINGLE_LOCATION_TIMEOUT_MILLIS)
        lifecycle.addObserver(observer)
    }

    companion object {
        /**
         * 20 seconds.
         */
        const val SINGLE_LOCATION_TIMEOUT_MILLIS = 20_000L
    }
}
