/*
 * Shows pending friend requests in a RecyclerView, one row per DataItem, and shows accept and deny
 * buttons only when the list holds received requests. Each row's holder is the callback view for a
 * friend presenter and a chat presenter. A tap disables the tapped button, stores the other user's
 * id and sends the request with the stored token. A successful accept then creates a chat, and the
 * owning PendingsFragment refreshes its list only when that chat result arrives; a successful deny
 * refreshes it at once, and a failure re-enables both buttons and shows a toast.
 */
package com.app.friendzone.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.activities.ProfileActivity
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.toast
import com.app.friendzone.fragments.PendingsFragment
import com.app.friendzone.model.DataItem
import com.app.friendzone.presenter.controllers.ChatPresenterImpl
import com.app.friendzone.presenter.controllers.FriendPresenterImpl
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.ChatView
import com.app.friendzone.view.FriendView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Calendar
import java.util.Random

/**
 * Assigning pendingRequests does not notify the adapter, so the caller must trigger a redraw
 * itself. isReceivedList decides both the row text and whether the buttons show.
 */
class PendingsListAdapter(private val mContext: Context,
                          var pendingRequests: List<DataItem>,
                          private val isReceivedList: Boolean,
                          private val fatherPendings: PendingsFragment)
    : RecyclerView.Adapter<PendingsListAdapter.PendingHolder>() {

    /**
     * Built on first use, which is the first accept or deny tap, and supplies the token passed to
     * both presenters.
     */
    private val setting by lazy { Setting(mContext) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingHolder {
        return PendingHolder(LayoutInflater.from(mContext).inflate(R.layout.pending_item, parent, false))
    }

    override fun getItemCount(): Int =  pendingRequests.size

    override fun onBindViewHolder(holder: PendingHolder, position: Int) {
        Try {
            holder.bind(pendingRequests[position])
        }
    }

    /**
     * The holder implements ChatView and FriendView so each presenter reports results back to the
     * row that started the request.
     */
    inner class PendingHolder(itemView:View): RecyclerView.ViewHolder(itemView),ChatView, FriendView {
        private val userAvatar: ImageView = itemView.findViewById(R.id.pendingUserAvatar)
        private val userName: TextView = itemView.findViewById<MontserratRegularTextView>(R.id.pendingUserName)
        private val notifyText: TextView = itemView.findViewById<MontserratRegularTextView>(R.id.pendingNotify)
        private val notifyDate: TextView = itemView.findViewById<MontserratRegularTextView>(R.id.pendingDate)
        private val buttonsBody:LinearLayout = itemView.findViewById(R.id.buttonsBody)
        private val body:ConstraintLayout = itemView.findViewById(R.id.pending_body)
        private val accept = itemView.findViewById<ImageView>(R.id.acceptPendingButton)
        private val cancel = itemView.findViewById<ImageView>(R.id.closePendingButton)
        /**
         * Set on each tap before the request is sent, and read only after a successful accept to
         * name the chat partner.
         */
        private lateinit var pendingUserId:String

        fun bind(pendingUser: DataItem) {
            Try {
                // DiskCacheStrategy.NONE keeps avatars out of Glide's disk cache, so a changed
                // avatar is fetched again instead of coming from disk.
                Glide.with(mContext)
                        .load(pendingUser.avatar)
                        .dontAnimate()
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(userAvatar.width, userAvatar.height)
                        .placeholder(R.drawable.placeholder)
                        .into(userAvatar)
            }


            userName.text = pendingUser.name

            body.setOnClickListener {
                toProfile(pendingUser._id)
            }

            notifyDate.visibility = View.VISIBLE
            // whole days between now (ms) and the request's creation time (s)
            val  calendar = Calendar.getInstance()
            // Both values are floored to whole days since the epoch in UTC, so this counts
            // calendar-day boundaries crossed rather than 24-hour spans. For example, 172800000 ms
            // gives day 2, and a creation_time of 86400 s gives day 1, so daysAgo is 1 and the row
            // shows "1d ago".
            val  today : Int = (calendar.time.time / Constants().MILISECOND_IN_DAY).toInt()
            val  createdDay : Int = (pendingUser.creation_time / 86400).toInt()
            val daysAgo:Int = today-createdDay

            notifyDate.text = if (daysAgo == 0)"Today" else  "${daysAgo}d ago"
            buttonsBody.visibility = if(isReceivedList) View.VISIBLE else View.GONE
            // Both buttons are re-enabled on every bind because holders are recycled, and an
            // earlier row may have left one disabled after a tap.
            accept.isEnabled = true
            cancel.isEnabled = true
            notifyText.text = if (isReceivedList) {
                mContext.getString(R.string.receive_friendzone_request)
            }else {
                mContext.getString(R.string.sent_friendzone_request)
            }

            // Only the tapped button is disabled, which stops repeat taps while the request is in
            // flight; the other button stays enabled until the callback.
            accept.setOnClickListener {
                it.isEnabled = false
                // The result callback gets only success and type, not the user, so the accepted id
                // is kept here for the chat that follows. The field belongs to this row's holder.
                pendingUserId = pendingUser._id
                SendAnalytics.screenAnalytics(mContext, "PendingList_AcceptRequest")
                // A new presenter is built for each tap, with this holder as its view.
                FriendPresenterImpl(mContext, this@PendingHolder).acceptDenyFriendRequest(
                        setting.token, pendingUser._id, Constants().ACCEPT_FRIEND_REQUEST)
            }
            cancel.setOnClickListener {
                it.isEnabled = false
                pendingUserId = pendingUser._id
                SendAnalytics.screenAnalytics(mContext, "PendingList_DenyRequest")
                FriendPresenterImpl(mContext, this@PendingHolder).acceptDenyFriendRequest(
                    setting.token, pendingUser._id, Constants().DENY_FRIEND_REQUEST)
            }


        }

        /**
         * Opens ProfileActivity for the given user, passing the id under the "userId" extra and
         * starting it from mContext.
         */
        private fun toProfile(_id:String) {
            Try {
                val intent = Intent(mContext, ProfileActivity::class.java)
                intent.putExtra("userId", _id)
                mContext.startActivity(intent)
            }

        }

        /**
         * The fragment's list is refreshed whether or not the chat was added, and errorCode is not
         * used.
         */
        override fun onAddChat(added: Boolean, errorCode: Int?) {
            fatherPendings.updatePendingList()
        }
        /**
         * A successful accept creates a chat whose id is the current time in milliseconds followed
         * by one random digit from 0 to 4. For example, 1000 ms and a draw of 3 give "10003". The
         * city argument is the literal "userCity". Any other successful type refreshes the list
         * directly, and a failure makes both buttons tappable again.
         */
        override fun onAcceptedDenyRequest(success: Boolean, type: String, errorCode: Int?) {
            Try {
                if (success) {
                    if (type == Constants().ACCEPT_FRIEND_REQUEST) ChatPresenterImpl(mContext, this@PendingHolder).addChat(
                        setting.token, "${System.currentTimeMillis()}${Random().nextInt(5)}", pendingUserId, "userCity", false)
                    else fatherPendings.updatePendingList()
                } else {
                    accept.isEnabled = true
                    cancel.isEnabled = true
                    mContext.toast(R.string.error_generic)
                }
            }
        }
    }
}
