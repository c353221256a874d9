/*
 * Holds general Android helpers: null checks, launching activities, logging errors, and animating
 * a progress button. It also rotates, shrinks and scales bitmaps, reads a content Uri's size and
 * file extension, parses dates, and switches the app locale.
 */
package com.app.friendzone.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.toBitmap
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.app.friendzone.utils.Constants
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

fun Any?.isNotNull() = !isNull()

fun Any?.isNull() = this == null

inline fun <reified A: Activity> Context.startActivity(configIntent: Intent.() -> Unit = {}) {
    startActivity(Intent(this, A::class.java).apply(configIntent))
}

/**
 * Runs action and logs any Exception under tag, which defaults to the receiver's simple class
 * name. The exception is not rethrown, so callers continue as if the action finished.
 */
fun Any.Try(tag: String = getTAG(), action: () -> Unit) {
    try {
        action()
    } catch (e: Exception) {
        Log.e(tag, e.localizedMessage ?: "")
    }
}

/**
 * Chains two delayed posts, so listener runs only after both DONE_ANIMATION_DELAY and
 * REVERT_ANIMATION_DELAY have passed. Handler() binds to the calling thread's Looper, so call this
 * on a thread that has one.
 */
fun CircularProgressButton.finish(@ColorRes backgroundColor: Int, @DrawableRes icon: Int, listener: () -> Unit = {}) {
    val color = resources.getColor(backgroundColor)
    val drawable = resources.getDrawable(icon)!!.toBitmap()

    doneLoadingAnimation(color, drawable)

    Handler().postDelayed({
        revertAnimation()
        Handler().postDelayed({
            listener()
        }, Constants.REVERT_ANIMATION_DELAY)
    }, Constants.DONE_ANIMATION_DELAY)
}

fun Any.getTAG() = this::class.java.simpleName

fun View.isVisible(mode: Boolean) {
    if (mode) this.visibility = View.VISIBLE else this.visibility = View.GONE
}

fun Bitmap?.getRotated(rotation: Float): Bitmap? {
    this ?: run {
        return null
    }

    val matrix = Matrix()

    matrix.postRotate(rotation)

    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Integer KB over 1024 means more than 1 MB; each side is then cut to a fifth. For example,
 * 2000x1500 at 4 bytes per pixel becomes 400x300.
 */
fun Bitmap.getCompressed(): Bitmap {
    val sizeInKb = byteCount/1024

    if (sizeInKb > 1024) {
        return Bitmap.createScaledBitmap(
            this, width/5, height/5, false)
    }

    return this
}

/**
 * Width becomes 800 and height follows the aspect ratio: 1600x1200 gives ratio 1.333 and height
 * 600.
 */
fun Bitmap.getScaled() : Bitmap {
    val ratio = width.toFloat() / height

    return Bitmap.createScaledBitmap(this, 800, (800/ratio).roundToInt(), false)
}

fun Uri.size(ctx: Context): Long {
    val fileDescriptor = ctx.contentResolver.openFileDescriptor(this, "r")!!

    return fileDescriptor.statSize
}

/**
 * When no extension matches the MIME type, the null result becomes the string "null".
 */
fun Uri.type(ctx: Context): String {
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(
        ctx.contentResolver.getType(this)).toString()
}

/**
 * Uses the default locale; parse throws ParseException when the text does not match format.
 */
fun String.toFormatDate(format: String): Date {
    val dateFormat = SimpleDateFormat(format)

    return dateFormat.parse(this)
}

fun getDefaultAvatarTransform(): RequestOptions {
    return RequestOptions.circleCropTransform().override(250,250)
}

/**
 * Changes the shared resource configuration in place, then applies it.
 */
@Suppress("DEPRECATION")
fun setLocale(context: Context, locale: String) {
    context.resources.configuration.locale = Locale(locale)
    context.resources.updateConfiguration(context.resources.configuration, context.resources.displayMetrics)
}

fun Context.getLocationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager
