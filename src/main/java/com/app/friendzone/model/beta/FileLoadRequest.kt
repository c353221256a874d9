/*
 * Upload request fields, with target defaulting to "avatar".
 */
package com.app.friendzone.model.beta

class FileLoadRequest(
        val file_size: Int,
        val file_pic_type: String,
        val target: String = "avatar",
        val chat_firebase_id: String)
