// Stand-in for the Places SDK's Places (Places needs Google's servers): remembers that the app initialised
// it; place names are resolved with Android's Geocoder (see widget/AutocompleteActivity), so the key is unused.
package com.google.android.libraries.places.api

import android.content.Context

object Places {

    private var initialized = false

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized
}
