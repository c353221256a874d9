/*
 * Attaches two listeners to the room's message node. A one-shot read decides whether the
 * empty-room bot row is needed. A child listener appends each stored message to mChatsArray and
 * redraws the list through setChats. The child listener fires once for every message already
 * stored and then once for each new one, so the array grows in the order the database reports
 * them.
 */
package com.app.friendzone.activities

import com.app.friendzone.model.Chat
import com.app.friendzone.model.ChatFirebaseRow
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Points chatsRef at chats/<firebaseId>/messages, where sendChatMessage pushes, and reads the
 * room's messages, old and new, into mChatsArray. A room without messages shows the bot row.
 */
internal class SetChatDatabaseAction(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        // This reads ChatActivity.firebaseId, which SetViewAction stores from the intent, so
        // SetViewAction has to run before this.
        activity.chatsRef = activity.database.getReference("chats").child(ChatActivity.firebaseId).child("messages")

        activity.chatsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The bot row is shown only when the node holds no messages and no child event has
                // already filled the array, as in a brand-new room.
                if (!snapshot.exists() && activity.mChatsArray.isEmpty()) activity.setChats(true)
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        activity.chatsRef.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // A row that does not map to ChatFirebaseRow is skipped without touching the list.
                val row = snapshot.getValue(ChatFirebaseRow::class.java) ?: return
                val userId = row.authUser_Id
                // createdAt falls back to 0 when it is not a number. The author id is compared
                // with the signed-in user to pick type 0 or 1.
                activity.mChatsArray.add(
                    Chat(
                        snapshot.key,
                        userId,
                        row.authUser_Name,
                        row.authUser_Image,
                        row.message,
                        (row.createdAt as? Number)?.toLong() ?: 0L,
                        if (userId == activity.setting.userId) 0 else 1
                    )
                )
                // The list is redrawn after every single message, so the first load redraws once
                // per stored message.
                activity.setChats()
            }

            // Edits, removals and moves are ignored, so mChatsArray only grows while this listener
            // is attached.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        })
    }
}
