/*
 * An EditText that, from either constructor, whether used by code or by layout inflation, sets its
 * typeface to the Montserrat regular font read from the app's assets folder.
 */
package com.app.friendzone.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

class MontserratRegularEditText : AppCompatEditText {

    constructor(context: Context) : super(context) {
        this.typeface =
            Typeface.createFromAsset(context.assets, "fonts/montserrat_regular.otf")
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.typeface =
            Typeface.createFromAsset(context.assets, "fonts/montserrat_regular.otf")
    }

}
