/*
 * Sets the typeface from fonts/aldo_apache.ttf in the app assets, whether the view is built in
 * code or inflated from XML. Each new view loads the file again.
 */
package com.app.friendzone.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class AldoApacheTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        this.typeface =
            Typeface.createFromAsset(context.assets, "fonts/aldo_apache.ttf")
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.typeface =
            Typeface.createFromAsset(context.assets, "fonts/aldo_apache.ttf")
    }

}
