/*
 * Tells DiffUtil how an old and a new message list relate, so only changed rows are updated. Rows
 * count as the same item when their ids match. They count as unchanged only when id, sender
 * fields, text, creation value and type all match.
 */
package com.app.friendzone.adapter

import androidx.recyclerview.widget.DiffUtil

import com.app.friendzone.model.Chat

class MessagesDiffUtil(private val oldList: ArrayList<Chat>, private val newList: ArrayList<Chat>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].id == newList[newItemPosition].id
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = with(oldList[oldItemPosition]){
        id == newList[newItemPosition].id
                && userId == newList[newItemPosition].userId && userName == newList[newItemPosition].userName
                && userAvatar == newList[newItemPosition].userAvatar
                && message == newList[newItemPosition].message
                && createdAt == newList[newItemPosition].createdAt
                && type == newList[newItemPosition].type
    }
}
