/*
 * Binds chat rooms as one of two row kinds, a room row or an ad row, chosen by whether firebaseId
 * is empty. Room rows read the unread count that Setting keeps under each room's firebaseId, and
 * opening the room resets it to zero. The chats list is public and can be replaced by its owner.
 * Rows read it by position on every bind.
 */
package com.app.friendzone.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.activities.ChatActivity
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.model.MyChats
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.Setting
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * The chats list. A chat with an empty firebaseId is the ad row ChatsFragment appends for
 * non-subscribers. A tap opens the room with the extras ChatActivity reads.
 */
class ChatsAdapter(private val mContext: Context, var chats: ArrayList<MyChats>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val CHAT = 0
        private const val AD = 1
    }

    private val setting: Setting by lazy { Setting(mContext) }

    /**
     * A null or empty firebaseId marks the ad row.
     */
    override fun getItemViewType(position: Int): Int =
        if (chats[position].firebaseId.isNullOrEmpty()) AD else CHAT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == AD)
            AdHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_ad, parent, false))
        else
            ChatHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Try {
            if (holder is ChatHolder) holder.bind(chats[position])
            else (holder as AdHolder).bind()
        }
    }

    override fun getItemCount(): Int = chats.size

    inner class ChatHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.chatAvatar)
        private val name: MontserratRegularTextView = itemView.findViewById(R.id.chatName)
        private val counter: MontserratRegularTextView = itemView.findViewById(R.id.chatCounter)

        fun bind(chat: MyChats) {
            // A one-to-one room shows the other member; a group shows its own name and image.
            val other = if (chat.isGroup) null else chat.userList.firstOrNull { it._id != setting.userId }
            name.text = if (chat.isGroup) chat.info else other?.name
            // The count is keyed by the room's firebaseId. For example, 3 shows the counter with
            // "3", and 0 hides it.
            val unread = setting.getInt(chat.firebaseId.orEmpty())
            counter.isVisible(unread > 0)
            counter.text = unread.toString()
            Try {
                Glide.with(mContext)
                    .load(if (chat.isGroup) chat.image else other?.avatar)
                    .circleCrop()
                    .placeholder(if (chat.isGroup) R.drawable.group else R.drawable.placeholder)
                    .into(avatar)
            }
            // The listener captures this chat and member, so it is set again each time a reused
            // holder is bound.
            itemView.setOnClickListener { openChat(chat, other?._id, other?.name) }
        }

        private fun openChat(chat: MyChats, userId: String?, userName: String?) {
            Try {
                val intent = Intent(mContext, ChatActivity::class.java)
                intent.putExtra("firebaseId", chat.firebaseId)
                // SetViewAction casts this extra back to an ArrayList of users.
                intent.putExtra("participants", chat.userList)
                if (chat.isGroup) {
                    intent.putExtra("roomName", chat.info)
                    // A group passes an empty userId. Its options menu hides the per-user actions,
                    // so the id goes unused.
                    intent.putExtra("userId", "")
                    // SetViewAction's cast of this extra is what marks the opened room as a group.
                    intent.putExtra("group", chat)
                } else {
                    intent.putExtra("roomName", userName)
                    intent.putExtra("userId", userId)
                }
                mContext.startActivity(intent)
                // firebaseId is non-null here because only room rows, never ad rows, get this
                // click listener.
                setting.setInt(chat.firebaseId!!, 0)
                // Only this row is redrawn, now with the cleared counter.
                notifyItemChanged(adapterPosition)
            }
        }
    }

    inner class AdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val adView: AdView = itemView.findViewById(R.id.adViewChatRow)

        fun bind() {
            // A new ad request is made on every bind, including when a holder is reused.
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}
