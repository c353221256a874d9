// Stand-in for Google Mobile Ads' older InterstitialAd (not served here): loadAd loads a
// placeholder, and show() shows it once over the activity that made the ad.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(private val context: Context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false

    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            loaded = true
            adListener?.onAdLoaded()
        }
    }

    /** Does nothing unless an ad is loaded and not yet shown. */
    fun show() {
        val activity = context as? Activity ?: return
        if (!loaded) return
        loaded = false
        PlaceholderAd.show(activity, {}, {})
    }
}
