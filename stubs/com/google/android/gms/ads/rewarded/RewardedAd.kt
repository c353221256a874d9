// Stand-in for Google Mobile Ads' RewardedAd (not served here): load gives a placeholder ad; show
// puts it over the activity, and closing it grants the reward, then reports the dismissal.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.PlaceholderAd

/**
 * Loading always succeeds, whatever the ad unit and request, and closing the placeholder in any
 * way grants the reward, where the SDK grants it only once the ad has been watched.
 */
class RewardedAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) {
        val shown = PlaceholderAd.show(
            activity,
            onShown = { fullScreenContentCallback?.onAdShowedFullScreenContent() },
            onDismissed = {
                onUserEarnedRewardListener.onUserEarnedReward(object : RewardItem {})
                fullScreenContentCallback?.onAdDismissedFullScreenContent()
            }
        )
        if (!shown) fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError("The activity cannot show an ad"))
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(RewardedAd()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

interface RewardItem
