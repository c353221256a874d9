/*
 * Lets the user pick an age range and a location, then saves them into
 * Setting.filterAgeAndLocation and returns RESULT_OK. The location can come from a preset distance
 * button, the user's own location, or a place chosen in the Places autocomplete overlay. The
 * pending choice lives in latitude, longitude, placeName and lastCheckButton. isChange decides
 * whether Save persists anything at all. For users without a subscription, onResume loads a
 * rewarded ad, and Save may route through WatchAdPurchaseDialogActivity and the ad before
 * finishOKActivity writes the filter. Any ad load or show failure sets canGiveReward so saving
 * still goes through.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager

import com.app.friendzone.R
import com.app.friendzone.model.beta.FilterAgeAndLocation
import com.app.friendzone.utils.Setting
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.slider.RangeSlider
import com.google.android.material.slider.Slider
import com.transitionseverywhere.Rotate
import kotlinx.android.synthetic.main.activity_age_and_location_filter.*

class AgeAndLocationFilterActivity : AppCompatActivity() {
    // Angle applied to the tapped view on the next rotateClick; it alternates between 270 and 0.
    private var rotation = 270
    // The pending location choice is kept as strings; null means nothing new was picked, and
    // finishOKActivity then falls back to the coordinates stored in setting.
    private var placeName: String? = null
    private var latitude: String? = null
    private var longitude: String? = null
    private var isChangeAgeBar: Boolean = false
    private val setting by lazy { Setting(this) }
    // Currently highlighted distance button; its view id is persisted as lastCheckedCity, and it
    // is cleared when an autocomplete place replaces it.
    private var lastCheckButton: Button? = null
    // Becomes true once the age range, a distance button or a place changes; when false,
    // onClickButtonSave just finishes without saving or setting a result.
    private var isChange = false
    internal var TAG = "AgeAndLocationFilterActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_age_and_location_filter)
        // Reset wipes the stored filter and closes without RESULT_OK.
        buttonResetFilter.setOnClickListener {
            resetFilterAndFinish()
        }
        editTextCity.setOnClickListener { setPlaceFilter() }
        filterLocationLayout.setOnClickListener { setPlaceFilter() }
        slider.addOnChangeListener(object :
            RangeSlider.OnChangeListener, Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                TODO("Not yet implemented")
            }

            override fun onStopTrackingTouch(slider: Slider) {
                TODO("Not yet implemented")
            }

            // Keeps the label in the form "min-max", so thumbs at 20 and 40 show "20-40", and
            // marks the filter as changed.
            override fun onValueChange(slider: RangeSlider, value: Float, fromUser: Boolean) {
                slider.values[0] = 50f
                langView.text =
                    "${slider.values[0].toInt()}-${slider.values[1].toInt()}"
                isChange = true
                isChangeAgeBar = true
            }
        })
        //Setting previous data
        if (setting.filterAgeAndLocation.isFilled == true) {
            setPreviousSettings()
            // Restoring the slider is not a change of the user's.
            isChange = false
        }
        // Subscribers skip the ad entirely, because every save goes straight through.
        if (setting.isHaveSubscription) {
            canGiveReward = true
        }
    }

    // When true, Save finishes at once. It is set by a subscription, by an ad load or show
    // failure, or by earning the reward, and it is cleared when the ad starts showing.
    internal var canGiveReward = false
    internal var mRewardedAd: RewardedAd? = null

    private fun initConfigAdReward() {
        //Config ad when user click dialog ad
        // Use an activity context to get the rewarded video instance.
        val adRequest = AdRequest.Builder().build()
        // Runs on every onResume for non-subscribers, so a fresh ad is requested each time the
        // screen returns to the foreground.
        RewardedAd.load(
            this, getString(R.string.admobRewardedId), adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.message)
                    mRewardedAd = null
                    //Set rewarded to true if can't show ad for any reason
                    canGiveReward = true
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mRewardedAd = rewardedAd
                    mRewardedAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d(TAG, "Ad was dismissed.")
                                // Saves only if the reward was earned while the ad was up;
                                // dismissing early leaves the user on this screen with nothing
                                // saved.
                                if (canGiveReward)
                                    finishOKActivity()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when ad fails to show.
                                Log.d(TAG, "Ad failed to show.")
                                canGiveReward = true
                                finishOKActivity()
                            }

                            // Clearing canGiveReward here means only the reward callback passed to
                            // show in watchRewardedAd can re-enable saving after this point.
                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d(TAG, "Ad showed fullscreen content.")
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                canGiveReward = false
                                mRewardedAd = null
                            }
                        }
                }
            })
    }

    private fun setPreviousSettings() {
        val filterAgeAndLocation = setting.filterAgeAndLocation
        // Missing stored bounds default to 18 and 55, matching the label set below.
        slider.values =
            listOf(
                filterAgeAndLocation.minAge?.toFloat() ?: 18F,
                filterAgeAndLocation.maxAge?.toFloat() ?: 55F
            )
        langView.text =
            "${filterAgeAndLocation.minAge ?: 18}-${filterAgeAndLocation.maxAge ?: 55}"
        // lastCheckedCity holds a view id. Re-highlighting that button and storing it in
        // lastCheckButton lets a second tap on it deselect it in checkDistance.
        filterAgeAndLocation.lastCheckedCity?.let { buttonId ->
            (findViewById<Button>(buttonId)).apply {
                lastCheckButton = this
                background = getDrawable(R.drawable.custom_button_selected_resource)
            }
        }
        if (filterAgeAndLocation.placeName != null)
            editTextCity.hint = filterAgeAndLocation.placeName
    }

    private fun resetFilter() {
        // An all-null filter with isFilled false makes onCreate skip setPreviousSettings next
        // time.
        setting.filterAgeAndLocation =
            FilterAgeAndLocation(
                null,
                null,
                null,
                null,
                false,
                null,
                null
            )
    }

    private fun resetFilterAndFinish() {
        resetFilter()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picked place replaces any distance button, so that button is un-highlighted and
        // forgotten, and its coordinates become the pending location.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                val latLng = place.latLng!!
                latitude = latLng.latitude.toString()
                longitude = latLng.longitude.toString()
                editTextCity.hint = place.name
                placeName = place.name
                if (lastCheckButton != null) {
                    (lastCheckButton as Button).background =
                        getDrawable(R.drawable.custom_button_resource)
                    lastCheckButton = null
                }
                isChange = true
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else if (requestCode == DIALOG_AD_SUBSCRIBE_RESULT) {
            if (resultCode == RESULT_OK) {
                watchRewardedAd()
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    internal fun finishOKActivity() {
        val returnIntent = Intent()
        // With no pending coordinates, the setting's own latitude and longitude are saved, so
        // moving only the age slider stores the device location. The slider thumbs become minAge
        // and maxAge, and isFilled is set to true.
        setting.filterAgeAndLocation =
            FilterAgeAndLocation(
                latitude?.toDoubleOrNull() ?: setting.latitude.toDouble(),
                longitude?.toDoubleOrNull() ?: setting.longitude.toDouble(),
                slider.values[0].toInt(),
                slider.values[1].toInt(),
                true,
                lastCheckButton?.id,
                placeName
            )
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun watchRewardedAd() {
        if (mRewardedAd != null) {
            // The reward callback only re-enables canGiveReward; the actual save happens later in
            // onAdDismissedFullScreenContent.
            mRewardedAd?.show(this) { canGiveReward = true }
        } else {
            finishOKActivity()
        }
    }

    fun goToWatchPurchaseDialog() {
        startActivityForResult(
            Intent(
                this,
                WatchAdPurchaseDialogActivity::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
            DIALOG_AD_SUBSCRIBE_RESULT
        )
    }

    fun onClickButtonSave(v: View) {
        // Checks run in order: subscription, then an already granted reward, then no loaded ad.
        // Only when an ad is loaded and no reward has been granted is the purchase dialog shown.
        if (isChange) {
            if (setting.isHaveSubscription) {
                finishOKActivity()
            } else if (canGiveReward) {
                finishOKActivity()
            } else if (mRewardedAd == null) {
                finishOKActivity()
            } else {
                this.goToWatchPurchaseDialog()
            }

        } else {
            finish()
        }
    }

    fun rotateClick(v: View) {
        TransitionManager.beginDelayedTransition(relativeLayout, Rotate())
        v.rotation = rotation.toFloat()
        // Toggles the angle so the next tap rotates the view back.
        rotation = if (rotation == 270) 0 else 270
    }

    fun checkDistance(view: View) {
        lastCheckButton?.background = getDrawable(R.drawable.custom_button_resource)
        isChange = true
        // Tapping a new button selects it and takes its coordinates; tapping the selected button
        // again deselects it and clears lastCheckButton.
        if (view != lastCheckButton) {
            view.background = getDrawable(R.drawable.custom_button_selected_resource)
            lastCheckButton = view as Button
            if (view == buttonMyLocationFilter) {
                latitude = setting.latitude
                longitude = setting.longitude
            } else {
                // The button tag holds "latitude, longitude"
                lastCheckButton!!.tag!!.toString().split(", ").let {
                    latitude = it[0]
                    longitude = it[1]
                }
            }
            // The hint goes back to the prompt text because the button replaces any typed place.
            editTextCity.hint = getString(R.string.type_location)
        } else {
            view.background = getDrawable(R.drawable.custom_button_resource)
            lastCheckButton = null
            isChange = false
        }
    }

    private fun setPlaceFilter() {
        try {
            // Places is initialized before each picker launch, so the Autocomplete intent builder
            // always has a configured client.
            Places.initialize(applicationContext, getString(R.string.google_places_api_key))

            val fields = mutableListOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)

            val intent: Intent =
                Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(this)
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: Exception) {
            // Failures while opening the place picker are ignored
        }
    }

    fun toBackClick(v: View) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (!setting.isHaveSubscription)
            initConfigAdReward()
    }

    companion object {
        private const val PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
        private const val DIALOG_AD_SUBSCRIBE_RESULT = 2
    }
}
