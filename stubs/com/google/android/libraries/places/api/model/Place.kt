// Stand-in for the Places SDK's Place: a picked place, with only the fields the picker was asked for.
package com.google.android.libraries.places.api.model

class Place internal constructor(val id: String?, val name: String?, val latLng: LatLng?) {

    enum class Field { ID, NAME, LAT_LNG }
}

/** A place's coordinates, in degrees (Play services' maps LatLng in the SDK). */
class LatLng(val latitude: Double, val longitude: Double)
