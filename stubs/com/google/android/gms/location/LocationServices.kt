// Stand-in for Play services' LocationServices: hands out the location clients of this folder, which work
// through Android's LocationManager.
package com.google.android.gms.location

import android.app.Activity

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
        FusedLocationProviderClient(activity)

    @JvmStatic
    fun getSettingsClient(activity: Activity): SettingsClient = SettingsClient(activity)
}
