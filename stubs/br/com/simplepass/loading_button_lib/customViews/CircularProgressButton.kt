// Stand-in for loading-button-android 1.x's CircularProgressButton (not served): a plain button whose
// "animations" are state changes. startAnimation() disables it and shows "…"; doneLoadingAnimation(color,
// bitmap) draws the bitmap on a circle of that colour in place of the text; revertAnimation() brings back
// the text and enables it again; dispose() drops the done state's bitmap.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

open class CircularProgressButton : AppCompatButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var savedText: CharSequence? = null
    private var doneBitmap: Bitmap? = null
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun startAnimation() {
        if (savedText == null) savedText = text
        doneBitmap = null
        text = "…"
        isEnabled = false
    }

    fun doneLoadingAnimation(fillColor: Int, bitmap: Bitmap) {
        if (savedText == null) savedText = text
        donePaint.color = fillColor
        doneBitmap = bitmap
        text = ""
        invalidate()
    }

    fun revertAnimation() {
        savedText?.let { text = it }
        savedText = null
        doneBitmap = null
        isEnabled = true
        invalidate()
    }

    fun dispose() {
        doneBitmap = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = doneBitmap ?: return
        val radius = minOf(width, height) / 2
        val cx = width / 2
        val cy = height / 2
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), donePaint)
        val half = radius * 7 / 10
        canvas.drawBitmap(bitmap, null, Rect(cx - half, cy - half, cx + half, cy + half), null)
    }
}
