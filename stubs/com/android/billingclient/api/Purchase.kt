// Stand-in for Google Play Billing's Purchase (not served here): an owned product. Only tests make
// one (see BillingClient.testPurchases).
package com.android.billingclient.api

class Purchase internal constructor(val sku: String) {

    class PurchasesResult internal constructor(val purchasesList: MutableList<Purchase>?)
}
