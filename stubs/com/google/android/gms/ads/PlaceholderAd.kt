// Part of the Google Mobile Ads stand-in (not served here): the placeholder that interstitial and
// rewarded ads show, a dialog with the word "Ad" and a Close button.
package com.google.android.gms.ads

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

internal object PlaceholderAd {

    /** False, showing nothing, when the activity is going away. */
    fun show(activity: Activity, onShown: () -> Unit, onDismissed: () -> Unit): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        val label = TextView(activity).apply {
            text = "Ad"
            textSize = 48f
            gravity = Gravity.CENTER
            minHeight = (240 * resources.displayMetrics.density).toInt()
            setTextColor(Color.rgb(0x3E, 0x27, 0x23))
            setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82))
        }
        val dialog = AlertDialog.Builder(activity)
            .setView(label)
            .setPositiveButton("Close", null)
            .create()
        dialog.setOnDismissListener { onDismissed() }
        dialog.show()
        onShown()
        return true
    }
}
