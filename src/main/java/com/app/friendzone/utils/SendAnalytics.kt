/*
 * Logs a screen name as a parameterless event to Firebase Analytics and then to Intercom, ignoring
 * any exception either call throws.
 */
package com.app.friendzone.utils

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import io.intercom.android.sdk.Intercom

object SendAnalytics {

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    fun screenAnalytics(act: Context, screen_name: String) {


        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(act)
            mFirebaseAnalytics?.logEvent(screen_name, null)

            // Skipped if the Firebase call throws first.
            Intercom.client()
                .logEvent(screen_name)

        }catch (e : Exception){}
    }



}
