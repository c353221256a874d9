/*
 * Requests the user's ad consent status and turns it into a personalized or non-personalized ad
 * request. Nothing further happens unless the request location is in the EEA or unknown. If the
 * status is still UNKNOWN, a consent form is built and loaded. The form shows itself once loaded,
 * and its closing status goes back through personalizedAds. The form must be assigned before
 * load() is called, because the loaded callback reads that field.
 */
package com.app.friendzone.services

import android.content.Context
import android.os.Bundle
import com.app.friendzone.extensions.Try
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import java.net.MalformedURLException
import java.net.URL

class ConsentAdsPresenter(private val ctx: Context) {

    /**
     * Set only by getConsentForm, just before load(). Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var form: ConsentForm

    fun getConsentInfo() {
        Try {
            val consentInformation = ConsentInformation.getInstance(ctx)
            val publisherIds = arrayOf("pub-0000000000000000")
            // The listener runs asynchronously. A failed update is ignored, so no ad request is
            // built and no form is shown.
            consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // User's consent status successfully updated.
                    val consentInformation = ConsentInformation.getInstance(ctx)
                    // Outside the EEA-or-unknown region every status is ignored, including
                    // UNKNOWN, so the form is never offered there.
                    if (consentInformation.isRequestLocationInEeaOrUnknown) {
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> {
                                personalizedAds(true)
                            }
                            ConsentStatus.NON_PERSONALIZED -> {
                                personalizedAds(false)
                            }
                            // UNKNOWN means no choice has been recorded yet, so the user is asked
                            // through the form.
                            ConsentStatus.UNKNOWN -> {
                                getConsentForm()
                            }
                        }
                    }
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    // User's consent status failed to update.
                }
            })
        }
    }

    /**
     * The true branch builds a plain request. The false branch adds an extras bundle keyed to
     * AdMobAdapter before building.
     */
    private fun personalizedAds(isPersonalized: Boolean) {
        Try {
            if (isPersonalized) {
                AdRequest.Builder().build()
            } else {
                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            }
        }
    }

    fun getConsentForm() {
        Try {
            // If the URL constructor throws, privacyUrl stays null and that null is passed to the
            // form builder.
            var privacyUrl: URL? = null
            try {
                privacyUrl = URL("https://www.your.com/privacyurl")
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            form = ConsentForm.Builder(ctx, privacyUrl)
                    .withListener(object : ConsentFormListener() {
                        override fun onConsentFormLoaded() {
                            Try {
                                form.show()
                            }
                        }

                        override fun onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        // Only PERSONALIZED yields personalized ads. Every other status, whatever
                        // userPrefersAdFree says, takes the non-personalized path.
                        override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                Try {
                                    personalizedAds(true)
                                }
                            } else {
                                Try {
                                    personalizedAds(false)
                                }
                            }
                        }

                        override fun onConsentFormError(errorDescription: String) {
                            // Consent form error.
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build()

            // Loading is asynchronous. show() runs only from onConsentFormLoaded, after the form
            // field has been set.
            form.load()
        }
    }

}
