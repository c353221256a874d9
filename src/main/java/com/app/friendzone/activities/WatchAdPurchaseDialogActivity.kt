package com.app.friendzone.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R
import com.app.friendzone.extensions.isNotNull
import com.app.friendzone.utils.BillingUtils
import com.app.friendzone.utils.Setting
import android.view.View

/**
 * Dialog that offers watching an ad or subscribing. Choosing the ad closes it with RESULT_OK, and
 * a recorded subscription closes it and opens ThanksDialogActivity. Closing any other way leaves
 * the default RESULT_CANCELED.
 */
class WatchAdPurchaseDialogActivity : AppCompatActivity() {

    /**
     * Lazy so that Setting is built only after the activity has a context.
     */
    private val setting by lazy { Setting(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_ad_purchase_dialog)

        findViewById<Button>(R.id.buttonWatchAd).setOnClickListener { watchRewardedAd() }
        findViewById<Button>(R.id.buttonSubscribe).setOnClickListener { buyClickFilter(it) }
        findViewById<Button>(R.id.closeButton).setOnClickListener { finish() }
    }

    private fun buyClickFilter(v: View) {
        // The true flag is passed through to BillingUtils; the callback may update the stored
        // subscription.
        BillingUtils(this, true) { isSubscribed, event ->
            if (isSubscribed.isNotNull())
                setting.isHaveSubscription = isSubscribed!!
            // The stored value is checked even when isSubscribed was null, so an earlier recorded
            // subscription also leads to the thank-you screen.
            if (setting.isHaveSubscription) {
                finish()
                startActivity(
                    Intent(
                        this,
                        ThanksDialogActivity::class.java
                    )
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Zero animation ids suppress the transition when this dialog is left.
        overridePendingTransition(0, 0)
    }

    private fun watchRewardedAd() {
        // Returns an empty Intent with RESULT_OK, the only path that reports success to the
        // caller.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}
