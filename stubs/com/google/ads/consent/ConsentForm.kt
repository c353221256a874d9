// Stand-in for the Google ads Consent SDK's ConsentForm (not served here): a plain dialog listing
// the ad choices the form was built with; the choice is stored in ConsentInformation.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

class ConsentForm private constructor(
    private val context: Context,
    private val listener: ConsentFormListener?,
    private val choices: List<ConsentStatus>
) {

    fun load() {
        Handler(Looper.getMainLooper()).post { listener?.onConsentFormLoaded() }
    }

    fun show() {
        val labels = choices.map {
            if (it == ConsentStatus.PERSONALIZED) "Show me relevant ads" else "Show me ads that are less relevant"
        }
        AlertDialog.Builder(context)
            .setTitle("Ads and your data")
            .setCancelable(false)
            .setItems(labels.toTypedArray()) { dialog, which ->
                val status = choices[which]
                ConsentInformation.getInstance(context).consentStatus = status
                dialog.dismiss()
                listener?.onConsentFormClosed(status, false)
            }
            .show()
        listener?.onConsentFormOpened()
    }

    /** The privacy policy URL would be linked from the SDK's web form; this plain form has no link. */
    class Builder(private val context: Context, privacyPolicyUrl: URL?) {
        private var listener: ConsentFormListener? = null
        private val choices = ArrayList<ConsentStatus>()

        fun withListener(listener: ConsentFormListener): Builder {
            this.listener = listener
            return this
        }

        fun withPersonalizedAdsOption(): Builder {
            choices.add(ConsentStatus.PERSONALIZED)
            return this
        }

        fun withNonPersonalizedAdsOption(): Builder {
            choices.add(ConsentStatus.NON_PERSONALIZED)
            return this
        }

        fun build() = ConsentForm(context, listener, choices.toList())
    }
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}

    open fun onConsentFormOpened() {}

    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {}

    open fun onConsentFormError(errorDescription: String) {}
}
