/*
 * Friend-action result callbacks with empty default bodies, so implementers override only those
 * they need.
 */
package com.app.friendzone.view

interface FriendView {

    fun onSentRequest(success: Boolean, errorCode: Int? = null) {

    }

    fun onUnFriend(success: Boolean, errorCode: Int? = null) {

    }

    fun onAcceptedDenyRequest(success: Boolean, type: String, errorCode: Int? = null) {

    }

}
