// Stand-in for Google Mobile Ads' AdListener (not served here): the events of InterstitialAd.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
