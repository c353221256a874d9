package com.app.friendzone.model

/**
 * One message as the chat room shows it. type is 0 for my messages, 1 for the others' and 2 for
 * the bot row of a room without messages. createdAt is the time the database stored, in ms.
 */
data class Chat(
    val id: String?,
    val userId: String?,
    val userName: String?,
    val userAvatar: String?,
    val message: String?,
    val createdAt: Long,
    val type: Int
) {
    val createdTime: Long
        get() = createdAt
}
