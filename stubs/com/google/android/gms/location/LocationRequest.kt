// Stand-in for Play services' LocationRequest (the fused location provider needs the Google Play services
// app): how often and how precisely FusedLocationProviderClient asks Android's LocationManager.
package com.google.android.gms.location

class LocationRequest {

    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
    var interval: Long = 60 * 60 * 1000L
    var fastestInterval: Long = interval

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        internal const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
