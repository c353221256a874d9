/*
 * Replaces a static Typeface field, chosen by name, with a font loaded from assets, using
 * reflection.
 */
package com.app.friendzone.utils

import android.content.Context
import android.graphics.Typeface

object FontsOverride {

    fun setDefaultFont(
        context: Context,
        staticTypefaceFieldName: String,
        fontAssetName: String
    ) {
        replaceFont(staticTypefaceFieldName, Typeface.createFromAsset(
            context.assets, fontAssetName
        ))
    }

    private fun replaceFont(
        staticTypefaceFieldName: String,
        newTypeface: Typeface
    ) {
        try {
            // Null receiver because the field is static; a wrong name only prints the stack trace
            // and changes nothing.
            Typeface::class.java.getDeclaredField(staticTypefaceFieldName).apply {
                isAccessible = true
                set(null, newTypeface)
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

}
