/*
 * Holds one URL string, serialized under the property name URL.
 */
package com.app.friendzone.model.beta

data class Url(
    val URL: String
)
