// Stand-in for the Places SDK's AutocompleteActivityMode: how the place picker is shown.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { OVERLAY }
