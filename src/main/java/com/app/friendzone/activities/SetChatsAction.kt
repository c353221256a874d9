package com.app.friendzone.activities

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.adapter.MessagesAdapter
import com.app.friendzone.adapter.MessagesDiffUtil
import com.app.friendzone.model.Chat

/**
 * Shows mChatsArray in the message list, newest at the bottom. isShowStub puts the bot row of a
 * new chat first. The adapter gets its own copy, so the next call can diff against it.
 */
internal class SetChatsAction(private val activity: ChatActivity, private val isShowStub: Boolean) : () -> Unit {
    override fun invoke() {
        val messages = ArrayList<Chat>()
        if (isShowStub) messages.add(Chat(null, null, null, null, null, 0, 2))
        messages.addAll(activity.mChatsArray)
        val recyclerView = activity.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        val adapter = activity.mChatsAdapter
        if (adapter == null) {
            recyclerView.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
            activity.mChatsAdapter = MessagesAdapter(activity, messages, activity.mParticipants)
            recyclerView.adapter = activity.mChatsAdapter
        } else {
            val result = DiffUtil.calculateDiff(MessagesDiffUtil(adapter.messages, messages))
            adapter.messages = messages
            result.dispatchUpdatesTo(adapter)
        }
        if (messages.isNotEmpty()) recyclerView.scrollToPosition(messages.size - 1)
    }
}
