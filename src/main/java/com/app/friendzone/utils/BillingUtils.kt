/*
 * Connects to Google Play Billing as soon as it is constructed and reports through onSetupFinished
 * whether the user holds the ad-removal subscription. After a successful connection it checks
 * cached purchases and, if none match and isShowBuyDialog is set, fetches the product details and
 * starts a purchase flow. Purchase updates and a lost connection reach the same callback, so it
 * can run several times.
 */
package com.app.friendzone.utils

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class BillingUtils(
    ctx: Activity,
    isShowBuyDialog: Boolean = false,
    onSetupFinished: (Boolean?, Exception?) -> Unit
) {

    internal val adsSubscription = "subscribe_disable_ads1"

    /**
     * Reports only OK purchase updates: a null purchase list gives null, and a list without the
     * product gives false. Cancelled or failed purchases produce no callback.
     */
    private val purchaseUpdateListener: PurchasesUpdatedListener by lazy {
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                onSetupFinished(purchases?.any { it.sku == adsSubscription }, null)
            }
        }
    }

    /**
     * Built lazily on first access, which happens in the init block.
     */
    internal val billingClient: BillingClient by lazy {
        BillingClient
            .newBuilder(ctx)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
    }

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A setup result other than OK triggers no callback, so the caller hears nothing
                // in that case.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isHaveSubscriptionAds().also { isHave ->
                        onSetupFinished(isHave, null)
                        if (!isHave && isShowBuyDialog) {
                            SkuDetailsParams
                                .newBuilder()
                                .setSkusList(listOf(adsSubscription))
                                .setType(BillingClient.SkuType.SUBS)
                                .build().also { params ->
                                    billingClient.querySkuDetailsAsync(
                                        params,
                                        object : SkuDetailsResponseListener {
                                            override fun onSkuDetailsResponse(billingResult: BillingResult,
                                                                              skuDetailsList: MutableList<SkuDetails>?) {
                                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                                    skuDetailsList != null) {
                                                    for (skuDetails in skuDetailsList) {
                                                        // Any exception from building the params or
                                                        // launching the flow is caught and dropped, so no
                                                        // error reaches onSetupFinished.
                                                        try {
                                                            BillingFlowParams
                                                                .newBuilder()
                                                                .setSkuDetails(skuDetails)
                                                                .build()
                                                                .also {
                                                                    billingClient.launchBillingFlow(ctx, it)
                                                                }
                                                        } catch (e: Exception) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    )
                                }
                        }
                    }
                }
            }

            // No reconnect is attempted; the callback receives a null status and a bare Exception.
            override fun onBillingServiceDisconnected() {
                onSetupFinished(null, Exception())
            }
        })
    }

    /**
     * Reads the client's locally cached subscription purchases synchronously; the list may be
     * null.
     */
    private fun queryPurchases() = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList

    /**
     * A null purchase list counts as not subscribed; call only after setup succeeded, as the init
     * block does.
     */
    internal fun isHaveSubscriptionAds(): Boolean = queryPurchases()?.any { it.sku == adsSubscription } ?: false

}
