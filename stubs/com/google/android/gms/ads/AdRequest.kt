// Stand-in for Google Mobile Ads' AdRequest (not served here): the options of one ad request. The
// placeholder ads load the same whatever the request holds.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(internal val networkExtras: Map<Class<*>, Bundle>) {

    class Builder {
        private val networkExtras = LinkedHashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder {
            this.networkExtras[adapterClass] = networkExtras
            return this
        }

        fun build() = AdRequest(LinkedHashMap(networkExtras))
    }
}
