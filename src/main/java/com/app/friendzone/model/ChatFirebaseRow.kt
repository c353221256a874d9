package com.app.friendzone.model

/**
 * One message as it is stored under chats/<firebaseId>/messages; the database keys are these
 * property names. createdAt is written as ServerValue.TIMESTAMP and read back as the stored time
 * in ms.
 */
class ChatFirebaseRow(
    val createdAt: Any?,
    val message: String?,
    val authUser_Id: String?,
    val authUser_Image: String?,
    val authUser_Name: String?,
    val deviceId: String?
)
