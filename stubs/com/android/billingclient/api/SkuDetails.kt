// Stand-in for Google Play Billing's SkuDetails, SkuDetailsParams and BillingFlowParams (not
// served here): which product a query or a purchase flow is about.
package com.android.billingclient.api

/**
 * Holds only the product id and type, without the price, title and other fields that Play
 * Billing's SkuDetails reads from its JSON.
 */
class SkuDetails internal constructor(internal val sku: String, internal val type: String)

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val type: String) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.SUBS

        fun setSkusList(skusList: List<String>): Builder {
            skus = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val skuDetails: SkuDetails?) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
