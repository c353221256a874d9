// Stand-in for Google Mobile Ads' FullScreenContentCallback (not served here): the events of a
// shown RewardedAd.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdDismissedFullScreenContent() {}
}
