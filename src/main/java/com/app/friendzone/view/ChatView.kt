package com.app.friendzone.view

import com.app.friendzone.model.MyChats
import java.util.ArrayList

/**
 * All callbacks do nothing unless overridden, so a view handles only what it needs. Overrides
 * inherit errorCode = null and cannot redeclare it.
 */
interface ChatView {

    /**
     * It will return respose to my chats for both success and falier
     *
     */
    fun onGetMyChats(myChats: ArrayList<MyChats>? = null, errorCode: Int? = null) {

    }

    /**
     * It will return respose to leaveChat for both success and falier
     *
     */
    fun onLeaveChat(success: Boolean, errorCode: Int? = null) {

    }

    /**
     * It will return respose to onAddChat for both success and falier
     *
     */
    fun onAddChat(added: Boolean, errorCode: Int? = null) {

    }

    /**
     * It will return respose of onEditChat for both success and falier
     *
     */
    fun onEditChat(edit: Boolean, errorCode: Int? = null) {

    }


}
