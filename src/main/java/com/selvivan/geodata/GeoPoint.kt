/*
 * A latitude and longitude pair in degrees, also built from a platform Location.
 */
package com.selvivan.geodata

import android.location.Location

data class GeoPoint(val latitude: Double, val longitude: Double) {

    constructor(location: Location) : this(location.latitude, location.longitude)
}
