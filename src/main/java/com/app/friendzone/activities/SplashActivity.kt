/*
 * Splash screen that applies the saved language, resets stored settings once while the update flag
 * is unset, reads a remote flag and then shows either a service-mode stub or the right entry
 * screen. Routing waits for two things, a 2000 ms delayed post and the interests cache, and the
 * shared field interestsLoaded joins them. Whichever of the two finishes first only sets the flag,
 * and the second one picks the screen and finishes the splash. Subscription state is refreshed
 * into Setting along the way through a BillingUtils callback.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R
import com.app.friendzone.extensions.isNotNull
import com.app.friendzone.extensions.setLocale
import com.app.friendzone.model.Interest
import com.app.friendzone.model.Interst
import com.app.friendzone.presenter.controllers.InterestsPresenterImpl
import com.app.friendzone.utils.BillingUtils
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.InterestsView
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import io.intercom.android.sdk.Intercom

class SplashActivity : AppCompatActivity(), InterestsView {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_splash)

            val setting = Setting(this)
            // The locale is changed only when a language was stored; otherwise the device default
            // stays.
            if (setting.language != "")
                setLocale(this, setting.language)

            // While isUpdate is false, all stored settings are wiped and the token is emptied,
            // which later routes the user to WelcomeActivity. Setting isUpdate to true afterwards
            // makes this reset run once.
            if (!setting.isUpdate) {
                setting.clear()
                setting.token = ""
                setting.isUpdate = true
            }

            val remoteConfig = Firebase.remoteConfig
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
                // Values fetched less than 10 seconds earlier are reused without a new network
                // fetch.
                minimumFetchIntervalInSeconds = 10
            })

            // Not bound to this activity, so the app still opens if the screen stops first, as the
            // delayed post in openApp does. A failed fetch still opens the app; only a successful
            // fetch with the flag true shows the stub.
            remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (remoteConfig["service_mode_2_6"].asBoolean()) {
                       showServiceModeStub()
                        return@addOnCompleteListener
                    }
                }
                openApp(setting)
            }

            // This runs at once, before the fetch listener above has fired.
            setting.firstTimeApp = false

        }

    private fun showServiceModeStub() {
        startActivity(Intent(this, ServiceModeStubActivity::class.java))
        finish()
    }

    private fun openApp(setting: Setting) {
        // A null subscription result leaves the stored isHaveSubscription unchanged.
        BillingUtils(this) { isSubscribed, event ->
            if (isSubscribed.isNotNull())
                setting.isHaveSubscription = isSubscribed!!
        }

        // Interests cached within the last 7 days are reused instead of reloaded
        if (
                (setting.dateLastInterestsUpdate.toLong()) >= (Constants().MILISECOND_NOW - Constants().MILISECOND_IN_DAY * 7) &&
                setting.dateLastInterestsUpdate != "0")
            // The presenter is not asked for interests here, so the delayed post below is the one
            // that navigates.
            interestsLoaded = true
        else
            InterestsPresenterImpl(this, this).getCacheInterests()

        // The no-argument Handler posts to the looper of the current thread, here the main thread,
        // so navigation runs on the UI thread.
        val handler = Handler()
        handler.postDelayed({
            Intercom.initialize(application, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")

            FacebookSdk.sdkInitialize(applicationContext)
            AppEventsLogger.activateApp(application)
            // If the cache has not reported yet, the post only marks itself done and leaves
            // navigation to onCacheLoaded.
            if (interestsLoaded) {
                // The checks run in order: no token goes to WelcomeActivity; missing interests,
                // then an empty name, each lead to their setup screen only when not logged in;
                // anything else goes to HomeActivity.
                if (setting.token == "") {
                    startActivity(Intent(this, WelcomeActivity::class.java))
                } else if (setting.interests.isEmpty() && !setting.isLogin) {
                    startActivity(Intent(this, InterestsActivity::class.java))
                } else if (setting.name.isEmpty() && !setting.isLogin) {
                    startActivity(Intent(this, EditProfileActivity::class.java))
                } else {
                    startActivity(Intent(this, HomeActivity::class.java))
                }
                finish()
            } else
                interestsLoaded = true
        }, 2000)
    }

    /**
     * A non-empty result is stored with its categories, which must then be non-null, and stamped
     * with the current time, so a launch within the next 7 days skips reloading. An empty or null
     * result stores nothing.
     */
    override fun onCacheLoaded(result: List<Interst>?, categories: List<Interest>?) {
        val setting = Setting(this@SplashActivity)
        if (result != null && result.isNotEmpty()) {
            setting.saveInterests(result)
            setting.saveCategories(categories!!)
            setting.dateLastInterestsUpdate = Constants().MILISECOND_NOW.toString()
        }

        // Same routing as the delayed post; it runs here only if that post has already finished.
        if (interestsLoaded) {
            if (setting.token == "") {
                startActivity(Intent(this, WelcomeActivity::class.java))
            } else if (setting.interests.isEmpty() && !setting.isLogin) {
                startActivity(Intent(this, InterestsActivity::class.java))
            } else if (setting.name.isEmpty() && !setting.isLogin) {
                startActivity(Intent(this, EditProfileActivity::class.java))
            } else {
                startActivity(Intent(this, HomeActivity::class.java))
            }
            finish()
        } else
            interestsLoaded = true
    }

        /**
         * Written both from the delayed post and from onCacheLoaded; its first true value marks
         * one side as done.
         */
        var interestsLoaded = false
}
