// Stand-in for Google Play Billing's BillingClient (SkuDetails API; not served here). No store is
// reachable, so it answers unpaid: no purchases are owned, and a purchase flow ends at once as
// cancelled by the user, with no purchase. Listeners are called on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    fun startConnection(listener: BillingClientStateListener) {
        post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /** Details for each product asked for, so that its purchase flow can be started. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skus.mapTo(ArrayList()) { SkuDetails(it, params.type) }
        post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(synchronized(testPurchases) { ArrayList(testPurchases) })

    private fun post(event: () -> Unit) {
        Handler(Looper.getMainLooper()).post(event)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun enablePendingPurchases(): Builder = this

        fun build() = BillingClient(listener)
    }

    companion object {
        /**
         * Only tests use this: the purchases a test marks as owned. Nothing in the app or in this
         * stand-in adds to it, so a run always answers unpaid.
         */
        @VisibleForTesting
        internal val testPurchases: MutableList<Purchase> = ArrayList()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

class BillingResult internal constructor(val responseCode: Int)
