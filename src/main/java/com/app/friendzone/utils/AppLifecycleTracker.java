/*
 * Loads an AdMob interstitial each time an activity whose simple class name is HomeActivity is
 * created. The ad is shown two minutes after it loads, but only for a user who is logged in, has
 * no subscription and whose first-time flag in Setting is false. Only onActivityCreated does any
 * work; every other callback is empty.
 */
package com.app.friendzone.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.app.friendzone.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    boolean isLoadedInterstial = false;
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The match is on the simple class name, not the type, so an activity named HomeActivity
        // in any package starts a load.
        if (activity.getClass().getSimpleName().equals("HomeActivity")){
            Setting setting = new Setting(activity);
            // The first-time flag is read once, when the activity is created, so the listener does
            // not see a later change to it.
            boolean firstTimeApp = setting.getFirstTimeApp();
            InterstitialAd mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId(activity.getString(R.string.admobInterstialId));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Unlike firstTimeApp, login and subscription state are read when the ad
                    // finishes loading, not when the activity was created.
                    if(setting.isLogin() && !setting.isHaveSubscription()){
                        if(!firstTimeApp) {
                            // Show the interstitial two minutes after it has loaded
                            new Handler().postDelayed(() -> {
                                mInterstitialAd.show();
                            }, 120000);
                        }

                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }
            });
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .build();
            // The configuration is built with no options and set globally before the ad request is
            // sent.
            MobileAds.setRequestConfiguration(requestConfiguration);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());


        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
