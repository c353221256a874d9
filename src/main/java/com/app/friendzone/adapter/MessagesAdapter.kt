/*
 * Renders a chat conversation in a RecyclerView, choosing a sent or received row layout from each
 * message's type and, for received rows, from whether more than two users take part. Each bind
 * fills in text, time and avatar. A day header appears only when a message's day differs from the
 * previous item's, so list order decides where headers fall. Received avatars are looked up in the
 * user list by sender id, while sent ones use the locally stored avatar. Tapping a received avatar
 * opens that sender's profile.
 */
package com.app.friendzone.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.friendzone.R
import com.app.friendzone.activities.ProfileActivity
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.model.Chat
import com.app.friendzone.model.User
import com.app.friendzone.utils.Setting
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * getItemViewType and bind index straight into messages, so the list must match what the adapter
 * was last notified about.
 */
class MessagesAdapter(private val mContext: Context, var messages: ArrayList<Chat>, private val mUsers:ArrayList<User>) : RecyclerView.Adapter<MessagesAdapter.ChatHolder>() {
    companion object {
        private const val SENT = 0
        private const val RECEIVED = 1
    }
    private val setting: Setting by lazy { Setting(mContext) }
    /**
     * Both formatters use the device's default locale and time zone, so day headers change at
     * local midnight.
     */
    private val sdfHour = SimpleDateFormat("HH:mm")
    private val sdfDay = SimpleDateFormat("dd MMM yyyy")
    /**
     * Read from settings once, on first use, and kept for the adapter's lifetime.
     */
    private val myAvatar:String by lazy { setting.avatar }

    inner class ChatHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageView: TextView = itemView.findViewById(R.id.message)
        private val created: TextView = itemView.findViewById(R.id.createdAt)
        private val dayLayout: LinearLayout = itemView.findViewById(R.id.dayLayout)
        private val dayTxt: TextView = itemView.findViewById(R.id.dayTxt)
        internal val userImg: ImageView = itemView.findViewById(R.id.userImg)
        /**
         * Scratch values for the day-header check, rewritten on every bind.
         */
        private var mLastDay: String = ""
        private var mActualDay: String = ""
        fun bind(message: Chat, position: Int) {
            // Type 2 is the bot message shown when a new chat starts
            if(message.type==2){
                dayLayout.isVisible(true)
                // The bot row shows the time at which it is bound, not a time stored on the
                // message.
                val now = Calendar.getInstance()!!
                val date = now.getTime()
                dayTxt.text = sdfDay.format(date)
                userImg.setImageResource(R.drawable.group)
                created.text = "FriendZone Bot ${sdfHour.format(date)}"
                messageView.text = mContext.getString(R.string.new_chat)
                messageView.setTextColor(mContext.getColor(R.color.colorGreyTxt))
                messageView.setBackgroundResource(R.drawable.bot_message_background)
            }else {
                try {
                    messageView.setBackgroundResource(R.drawable.edittext_blue_box_square)
                    messageView.setTextColor(Color.WHITE)
                    // With more than two users, the sender's name comes first in small text; both
                    // parts are HTML-escaped so user text shows literally instead of being read as
                    // markup.
                    messageView.text = if (mUsers.size > 2) Html.fromHtml("<small>${Html.escapeHtml(message.userName ?: "")}</small><br>${Html.escapeHtml(message.message ?: "")}") else message.message

                    val date = Date(message.createdTime)
                    mActualDay = sdfDay.format(date)
                    // A header appears for the first item and whenever the day changes: a message
                    // at 23:50 followed by one at 00:10 the next day gets a header, while two
                    // messages on the same day share one.
                    if (position > 0) {
                        mLastDay = sdfDay.format(Date(messages[position - 1].createdTime))
                        if (mLastDay != mActualDay) {
                            mLastDay = mActualDay
                            dayLayout.isVisible(true)
                            dayTxt.text = mActualDay
                        } else dayLayout.isVisible(false)
                    } else {
                        dayLayout.isVisible(true)
                        dayTxt.text = mActualDay
                    }
                    created.text = sdfHour.format(date)
                    // A sender no longer among the users gets the placeholder.
                    val avatar = if (message.type == RECEIVED) mUsers.firstOrNull { it._id == message.userId }?.avatar else myAvatar
                    Try {
                        Glide.with(mContext)
                                .load(avatar)
                                .circleCrop()
                                .dontAnimate()
                                .override(userImg.width, userImg.height)
                                .placeholder(R.drawable.placeholder)
                                .into(userImg)
                    }
                    // Sent rows clear the listener so their avatar opens no profile.
                    if (message.type == RECEIVED) userImg.setOnClickListener {
                        mContext.startActivity(Intent(mContext, ProfileActivity::class.java).putExtra("userId", message.userId))
                    } else userImg.setOnClickListener(null)
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return messages[position].type
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ChatHolder {
        // Only RECEIVED picks a received layout; SENT, the bot type 2 and any other value get the
        // sent layout.
        val layoutId = if (viewType == RECEIVED) if(mUsers.size>2) R.layout.chat_row_received else R.layout.chat_row_received_chat else R.layout.chat_row_sent
        return ChatHolder(LayoutInflater.from(viewGroup.context).inflate(layoutId, viewGroup, false))
    }

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        Try { holder.bind(messages[position], position) }
    }

    override fun getItemCount(): Int = messages.size

}
