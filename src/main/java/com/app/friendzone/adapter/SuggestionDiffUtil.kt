/*
 * Tells DiffUtil how to compare two suggestion lists in which ad items and regular suggestions are
 * mixed. Regular suggestions match by id and count as unchanged only if their last session
 * timestamp is also equal, while ad items match each other by type alone.
 */
package com.app.friendzone.adapter

import androidx.recyclerview.widget.DiffUtil
import com.app.friendzone.model.AdFeedSuggestionItem
import com.app.friendzone.model.Suggestion

class SuggestionDiffUtil(private val oldList: ArrayList<Suggestion>,
                         private val newList: ArrayList<Suggestion>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size

    /**
     * An ad never matches a regular suggestion, even when their ids happen to be equal.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        return if (oldList[oldItemPosition] !is AdFeedSuggestionItem &&
                newList[newItemPosition] !is AdFeedSuggestionItem &&
                oldList[oldItemPosition].id == newList[newItemPosition].id) {
            true
        } else if (oldList[oldItemPosition] is AdFeedSuggestionItem &&
                newList[newItemPosition] is AdFeedSuggestionItem &&
                (oldList[oldItemPosition] as AdFeedSuggestionItem).type == (newList[newItemPosition] as AdFeedSuggestionItem).type) {
            true
        } else {
            false
        }

    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        val oldSuggestion = oldList[oldItemPosition]
        val newSuggestion = newList[newItemPosition]
        val isAdOld = oldSuggestion is AdFeedSuggestionItem
        val isAdNew = newSuggestion is AdFeedSuggestionItem

        // For example, id 7 with timestamp 100 against id 7 with timestamp 200 is the same item
        // with changed contents, so DiffUtil reports a change rather than a removal and insertion.
        return if (!isAdOld && !isAdNew && oldSuggestion.id == newSuggestion.id &&
                oldSuggestion.lastSessionTimestamp == newSuggestion.lastSessionTimestamp) {
            true
        } else if (isAdOld && isAdNew && (oldSuggestion as AdFeedSuggestionItem).type == (newSuggestion as AdFeedSuggestionItem).type) {
            true
        } else false
    }

}
