/*
 * Immutable pairing of a Double coordinate list with a type string that has a default.
 */
package com.app.friendzone.model.beta

data class Location(val coordinates: List<Double>, val type: String = "")
