/*
 * Wraps a single non-null firebase_id string in an immutable data class.
 */
package com.app.friendzone.model.beta

data class FirebaseId(
    val firebase_id:String
)
