// Stand-in for the Google ads Consent SDK's ConsentInformation (not served here): the user's
// consent choice, kept in the app's SharedPreferences. No consent server is asked, so the user's
// location stays unknown (treated as in the EEA, as the SDK does).
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE)

    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    /** Reports the stored choice, UNKNOWN until the user has chosen. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        val status = consentStatus
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(status) }
    }

    internal var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString("status", value.name).apply()

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(errorDescription: String)
}
