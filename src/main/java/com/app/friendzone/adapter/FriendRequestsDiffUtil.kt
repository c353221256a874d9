/*
 * Lets DiffUtil match friend requests by the other user's id and redraw a row when the two items
 * are not equal.
 */
package com.app.friendzone.adapter

import androidx.recyclerview.widget.DiffUtil

import com.app.friendzone.model.DataItem

class FriendRequestsDiffUtil(private val oldList: ArrayList<DataItem>, private val newList: ArrayList<DataItem>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size
    /**
     * Requests are matched by the other user's id.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition]._id == newList[newItemPosition]._id
    /**
     * Equality is whatever DataItem's equals defines. Without an override, every new object counts
     * as changed.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition] == newList[newItemPosition]
}
