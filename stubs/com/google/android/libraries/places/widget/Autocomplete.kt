// Stand-in for the Places SDK's Autocomplete: IntentBuilder(...).build(context) gives an intent to this
// stand-in's AutocompleteActivity (the app starts it for result); getPlaceFromIntent reads the place that
// activity returns.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    internal const val EXTRA_FIELDS = "places.fields"
    internal const val EXTRA_ID = "places.id"
    internal const val EXTRA_NAME = "places.name"
    internal const val EXTRA_LAT = "places.lat"
    internal const val EXTRA_LNG = "places.lng"

    /**
     * The mode is ignored in this stub, unlike the Places SDK, which uses it to show the picker as
     * an overlay or full screen.
     */
    class IntentBuilder(mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {

        fun build(context: Context): Intent {
            check(Places.isInitialized()) { "Places must be initialized first" }
            return Intent(context, AutocompleteActivity::class.java)
                .putExtra(EXTRA_FIELDS, fields.map { it.name }.toTypedArray())
        }
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val latLng = if (intent.hasExtra(EXTRA_LAT) && intent.hasExtra(EXTRA_LNG))
            LatLng(intent.getDoubleExtra(EXTRA_LAT, 0.0), intent.getDoubleExtra(EXTRA_LNG, 0.0)) else null
        return Place(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NAME), latLng)
    }
}
