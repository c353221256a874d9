// Stand-in for Play services' LocationResult: the locations one update delivers, newest last.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val locations: List<Location>) {

    val lastLocation: Location
        get() = locations.last()
}
