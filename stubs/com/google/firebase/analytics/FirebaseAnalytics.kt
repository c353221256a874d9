// Stand-in for Firebase Analytics (not served here): logs each event to Logcat and keeps it in
// this process instead of sending it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name ${params ?: ""}")
        synchronized(events) { events.add(name) }
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Names of the events logged in this process, oldest first. */
        internal val events: MutableList<String> = ArrayList()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
