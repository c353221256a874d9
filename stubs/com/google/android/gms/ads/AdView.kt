// Stand-in for Google Mobile Ads' banner AdView (not served here): empty until loadAd, then a
// banner-sized plain box with the word "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Has no ad size or ad unit id, and loadAd ignores its request and never fails, unlike Google
 * Mobile Ads, which throws without both; once loaded it always measures 320 by 50 dp.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var loaded = false
    private val boxPaint = Paint().apply { color = Color.rgb(0xFF, 0xE0, 0x82) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x3E, 0x27, 0x23)
        textAlign = Paint.Align.CENTER
    }

    fun loadAd(adRequest: AdRequest) {
        loaded = true
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val width = if (loaded) (320 * density).toInt() else 0
        val height = if (loaded) (50 * density).toInt() else 0
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (!loaded) return
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), boxPaint)
        textPaint.textSize = height * 0.5f
        canvas.drawText("Ad", width / 2f, (height - textPaint.ascent() - textPaint.descent()) / 2f, textPaint)
    }
}
