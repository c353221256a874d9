// Stand-in for Play services' SettingsClient: checks the device's location settings with Android's
// LocationManager. The check passes when a provider the requests need is enabled (GPS for high accuracy,
// else the network provider), and fails with ApiException RESOLUTION_REQUIRED otherwise.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val satisfied = request.requests.all { locationRequest ->
            providersFor(locationRequest.priority).any { locationManager.isProviderEnabled(it) }
        }
        return if (satisfied) Tasks.forResult(LocationSettingsResponse())
        else Tasks.forException(ApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED)))
    }
}

/** The answer of a passed settings check. */
class LocationSettingsResponse internal constructor()

/** Android location providers that serve a request of this priority, the preferred one first. */
internal fun providersFor(priority: Int): List<String> =
    if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    else listOf(LocationManager.NETWORK_PROVIDER)
