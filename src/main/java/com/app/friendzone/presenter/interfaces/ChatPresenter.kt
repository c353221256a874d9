/*
 * Declares chat operations keyed by a session token and a chat's firebase_id: listing, creating,
 * editing, leaving, adding members and setting a last-message flag, plus onDestroy.
 */
package com.app.friendzone.presenter.interfaces

interface ChatPresenter {
    fun getMyChats(token: String?)
    fun updateLastChat(token: String?, firebase_id: String?, last_message: Boolean?)
    fun addChat(token: String?, firebase_id: String?, user_ids: String?, info: String?, is_group: Boolean?)
    fun addMemberToChat(token: String?, firebase_id: String?, user_id: String?)
    fun editChat(token: String, firebase_id: String?, image: String?, info: String?, isGroup: Boolean?)
    fun leaveChat(token: String?, firebase_id: String?)
    fun onDestroy()
}
