// Stand-in for Play services' FusedLocationProviderClient (the fused provider needs the Google Play services
// app): location updates come from Android's LocationManager, from the GPS and network providers for a
// high-accuracy request, else from the network provider, each fix delivered to the callback as a
// LocationResult on the given looper (the main looper when none is given). Requesting again with the same
// callback replaces its earlier request; removeLocationUpdates ends it. Under Robolectric a test feeds a fix with
// shadowOf(locationManager).simulateLocation(location).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback?, looper: Looper?): Task<Void> {
        return try {
            checkNotNull(request) { "request is null" }
            checkNotNull(callback) { "callback is null" }
            listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    callback.onLocationResult(LocationResult(listOf(location)))
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            val providers = providersFor(request.priority).filter { it in locationManager.allProviders }
            for (provider in providers) {
                locationManager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener,
                    looper ?: Looper.getMainLooper())
            }
            listeners[callback] = listener
            Tasks.forResult<Void>(null)
        } catch (e: RuntimeException) {
            // e.g. SecurityException without the location permission
            Tasks.forException(e)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult<Void>(null)
    }
}
