/*
 * Declares uploading a decoded Bitmap with its image type, byte size and token, plus teardown.
 */
package com.app.friendzone.presenter.interfaces

import android.graphics.Bitmap

interface IApiFilesService {
    fun uploadAvatarAfterVerification(bitmap: Bitmap, typeOfImage: String, currentFileSize: Long, token: String, chatFirebaseId: String = "")
    fun onDestroy()
}
