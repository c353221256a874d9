// Stand-in for the Firebase Realtime Database's ServerValue (not served here): a placeholder that
// DatabaseReference.setValue replaces with the current time in ms when it stores the value.
package com.google.firebase.database

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
