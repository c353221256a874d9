/*
 * Lets DiffUtil match rooms by firebaseId and then compare the fields a room row shows. Members
 * are compared by id and name only, in list order.
 */
package com.app.friendzone.adapter

import androidx.recyclerview.widget.DiffUtil

import com.app.friendzone.model.MyChats

class ChatsDiffUtil(private val oldList: ArrayList<MyChats>, private val newList: ArrayList<MyChats>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size
    /**
     * Rooms are matched by their firebaseId; the ad row's is empty.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].firebaseId == newList[newItemPosition].firebaseId
    /**
     * Unread counts are stored in Setting, not in MyChats, so a change in the count alone does not
     * count as a content change here.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = with(oldList[oldItemPosition]){
        firebaseId == newList[newItemPosition].firebaseId
                && info == newList[newItemPosition].info
                && image == newList[newItemPosition].image
                && isGroup == newList[newItemPosition].isGroup
                && userList.map { it._id to it.name } == newList[newItemPosition].userList.map { it._id to it.name }
    }
}
