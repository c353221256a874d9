// Stand-in for Google Mobile Ads' MobileAds (not served here): the placeholder ads need no
// set-up, play no sound and send no requests, so initialize only reports that it is done.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(object : InitializationStatus {}) }
    }

    @JvmStatic
    fun setAppVolume(volume: Float) {}

    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {}
}

class RequestConfiguration private constructor() {
    class Builder {
        fun build() = RequestConfiguration()
    }
}
