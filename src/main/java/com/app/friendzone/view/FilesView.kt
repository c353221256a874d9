package com.app.friendzone.view

import java.io.File

/**
 * The empty default body lets a view that ignores uploads skip overriding this.
 */
interface FilesView {

    /**
     * It will return respose to file upload for both success and falier
     *
     */
    fun onUpload(upload: String? = null, errorCode: Int? = null, file: File? = null) {

    }
}
