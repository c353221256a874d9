// Stand-in for the Places SDK's autocomplete screen (Places needs Google's servers): the user types a place
// name and presses "Search"; the name is resolved with Android's Geocoder, and the first match is returned
// as the activity result (RESULT_OK) with the fields the intent asked for, which Autocomplete.getPlaceFromIntent
// reads. No match shows "No place found" and stays; Back returns RESULT_CANCELED.
// Needs a manifest entry: com.google.android.libraries.places.widget.AutocompleteActivity.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.libraries.places.api.model.Place
import java.io.IOException
import java.util.Locale

class AutocompleteActivity : Activity() {

    private lateinit var query: EditText
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        query = EditText(this).apply { hint = "Place name" }
        message = TextView(this)
        val search = Button(this).apply {
            text = "Search"
            setOnClickListener { search(query.text.toString().trim()) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(query)
            addView(search)
            addView(message)
        })
    }

    private fun search(name: String) {
        if (name.isEmpty()) return
        val address: Address? = try {
            Geocoder(this, Locale.getDefault()).getFromLocationName(name, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        }
        if (address == null) {
            message.text = "No place found"
            return
        }
        val fields = intent.getStringArrayExtra(Autocomplete.EXTRA_FIELDS)?.toSet() ?: emptySet()
        val result = Intent()
        if (Place.Field.ID.name in fields) {
            result.putExtra(Autocomplete.EXTRA_ID, "%.6f,%.6f".format(Locale.US, address.latitude, address.longitude))
        }
        if (Place.Field.NAME.name in fields) {
            result.putExtra(Autocomplete.EXTRA_NAME, address.featureName ?: address.locality ?: name)
        }
        if (Place.Field.LAT_LNG.name in fields) {
            result.putExtra(Autocomplete.EXTRA_LAT, address.latitude)
            result.putExtra(Autocomplete.EXTRA_LNG, address.longitude)
        }
        setResult(RESULT_OK, result)
        finish()
    }
}
