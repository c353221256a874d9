// Stand-in for Play services' LocationCallback: receives the updates FusedLocationProviderClient requests.
package com.google.android.gms.location

abstract class LocationCallback {

    open fun onLocationResult(locationResult: LocationResult?) {
    }
}
