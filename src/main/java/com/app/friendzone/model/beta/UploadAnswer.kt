/*
 * Pairs the message of an upload reply with the Url it returns.
 */
package com.app.friendzone.model.beta

data class UploadAnswer(
    val `data`: Url,
    val message: String
)
