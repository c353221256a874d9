/*
 * Builds a timestamped PNG file path in a Friendzone/Pictures folder on external storage, creating
 * the folder if it is missing but not the file.
 */
package com.app.friendzone.utils

import android.os.Environment

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object FilesManager {

    private const val FOLDER_PHOTO = "Friendzone/Pictures"
    private const val EXT_IMAGE = "png"

    fun createImageFile(): File {
        return File(Environment.getExternalStorageDirectory(), FOLDER_PHOTO).also {
            if (!it.exists()) {
                it.mkdirs()
            }
            // Calls made within the same second return the same name.
            return File(
                it,
                SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + ".$EXT_IMAGE"
            )
        }
    }

}
