/*
 * Declares sending and answering friend requests and unfriending, each by token and target id.
 */
package com.app.friendzone.presenter.interfaces

interface FriendPresenter {
    fun sendFriendRequest(token: String?, id: String?)
    fun acceptDenyFriendRequest(token: String?, id: String?, type: String?)
    fun unFriend(token: String?, id: String?)
    fun onDestroy()
}
