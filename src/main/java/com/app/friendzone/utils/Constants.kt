/*
 * Holds app constants read through an instance, plus companion-level animation delays and a group
 * name shared by all instances.
 */
package com.app.friendzone.utils

import java.util.Calendar

class Constants {

    companion object {
        const val DONE_ANIMATION_DELAY = 900L
        const val REVERT_ANIMATION_DELAY = 500L
        private var newGroupName = ""
    }

    val MY_PROFILE = 1
    val FIND_FRIENDS = 2
    val MY_CHATS = 3
    val MY_INTERESTS = 4
    val PENDING = 5
    val SETTINGS = 6

    val ACCEPT_FRIEND_REQUEST = "true"
    val DENY_FRIEND_REQUEST = "false"

    // Notifications type
    val NOTIFICATION_FRIEND_REQUEST = "friendRequest"
    val NOTIFICATION_FRIEND_ACCEPT = "friendRequestAccepted"

    // Kept in the companion, so a rename made on one Constants() is read on another.
    var NEW_GROUP_NAME: String
        get() = newGroupName
        set(value) { newGroupName = value }

    val URL_PRIVACY_POLICY = "https://app-site.example/privacy-policy/"
    val URL_APP = "https://play.google.com/store/apps/details?id=com.app.friendzone"

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    val MILISECOND_IN_DAY = 86400000
    /**
     * Evaluated when each instance is created, so it is the epoch-millisecond time of
     * construction, not of use.
     */
    val MILISECOND_NOW = Calendar.getInstance().time.time

}
