/*
 * Mutable filter of optional coordinates, age bounds and place name; all fields start null except
 * isFilled, which starts false.
 */
package com.app.friendzone.model.beta

data class FilterAgeAndLocation(
    var latitude: Double? = null,
    var longitude: Double? = null,
    var minAge: Int? = null,
    var maxAge: Int? = null,
    var isFilled: Boolean? = false,
    var lastCheckedCity: Int? = null,
    var placeName:String? = null
)
