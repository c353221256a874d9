/*
 * Shows toasts from a Context or a Fragment, taking either a message string or a string resource
 * id, with a short duration by default.
 */
package com.app.friendzone.extensions

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, message, duration).show()

fun Context.toast(messageId: Int, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, messageId, duration).show()

/**
 * The Fragment variants use the host activity as the toast context.
 */
fun Fragment.toast(message: String, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(activity, message, duration).show()

fun Fragment.toast(messageId: Int, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(activity, messageId, duration).show()
