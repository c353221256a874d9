/*
 * An immutable latitude and longitude, with an optional city name, for a location request.
 */
package com.app.friendzone.model

data class RequestSetLocation(val latitude: Double, val longitude: Double, val city: String?)
