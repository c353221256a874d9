/*
 * Shows another user's profile and drives the friendship actions on it: send, accept or deny a
 * friend request, unfriend, block, report, and open the shared chat. onCreate calls loadUser,
 * which asks the user presenter for the profile and the chat presenter for the caller's chats.
 * Their answers come back through the view callbacks, which fill the layout and keep the profile
 * in user and the chats in myChatsArray. A button click disables or animates its button and calls
 * a presenter, and the matching callback finishes the animation and swaps which button group is
 * visible. Each callback except onUserLoaded treats a 4xx error code as a forced logout, and most
 * bodies run inside Try so that exceptions are logged rather than thrown.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import com.app.friendzone.R
import com.app.friendzone.adapter.ProfileGridViewAdapter
import com.app.friendzone.extensions.finish
import com.app.friendzone.extensions.getSorted
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.toFormatDate
import com.app.friendzone.extensions.toast
import com.app.friendzone.extensions.Try
import com.app.friendzone.model.MyChats
import com.app.friendzone.model.Interest
import com.app.friendzone.model.beta.Answer
import com.app.friendzone.model.beta.BetaUser
import com.app.friendzone.presenter.controllers.ChatPresenterImpl
import com.app.friendzone.presenter.controllers.FriendPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.utils.Utils
import com.app.friendzone.view.ChatView
import com.app.friendzone.view.FriendView
import com.app.friendzone.view.UserView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.ads.AdRequest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.transitionseverywhere.Rotate
import kotlinx.android.synthetic.main.activity_profile_user.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Random

/**
 * Acts as the user, friend and chat view for the three presenters it creates, passing itself as
 * both arguments, so presenter results arrive through the override methods below.
 */
class ProfileActivity : AppCompatActivity(R.layout.activity_profile_user),
    UserView,
    FriendView,
    ChatView {

    /**
     * Id of the profile being shown, read once from the "userId" extra; it is null when the extra
     * is absent and is passed unchanged to every presenter call and to ChatActivity.
     */
    private val userId by lazy { intent.getStringExtra("userId") }

    /**
     * Profile from the last successful load; it stays null until onUserLoaded receives data, so
     * the menu and avatar handlers either check for null or rely on Try.
     */
    var user: BetaUser? = null
    private var chatsRef: DatabaseReference? = null
    /**
     * Room id found by leaveUserFromChat and read by deleteUserRoom, so the first must run before
     * the second.
     */
    private var firebaseId: String? = null
    var mArrayInterests: ArrayList<Interest>? = null
    var mProfileAdapter: ProfileGridViewAdapter? = null
    /**
     * Whether the grid shows every interest or only the first eight; flipped by
     * showAllInterestsClick.
     */
    private var showAllInterests = false

    private val friendPresenter by lazy { FriendPresenterImpl(this, this) }
    private val chatPresenter by lazy { ChatPresenterImpl(this, this) }
    private val userPresenter by lazy { UserPresenterImpl(this, this) }

    /**
     * Caller's chats from onGetMyChats; until that callback arrives it is empty, so
     * leaveUserFromChat finds nothing and the search in toChatClick throws.
     */
    private var myChatsArray: ArrayList<MyChats> = ArrayList()
    /**
     * Angle for the next rotateClick, alternating between 270 and 0.
     */
    private var rotation = 270
    private val setting: Setting by lazy { Setting(this) }
    private val mAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private var userCity: String? = null
    private val database by lazy { FirebaseDatabase.getInstance() }

    /**
     * Fills the profile from answer.data, or shows a deleted-user notice when the answer or its
     * data is null; unlike the other callbacks it does not check errorCode.
     */
    override fun onUserLoaded(answer: Answer?, errorCode: Int?) {
        Try {
            answer?.data?.let { user ->
                mTopLayout.requestFocus()
                this.user = user

                user.Try {
                    if (user.avatar != "") {
                        Glide.with(this)
                            .load(user.avatar)
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(userAvatar.width, userAvatar.height)
                            .into(userAvatar)

                    }
                }

                // Age is computed from the birthdate parsed with the "yyyy-MM-dd" pattern and
                // appended after the name and a comma.
                userNameV.text = "${user.name}, ${Utils.getAge(user.birthdate.toFormatDate("yyyy-MM-dd"))}"
                userAbout.text = this.getString(R.string.about_x, user.name)
                userBio.text = user.userInfo
                userLanguage.text = user.language

                if (user.interests.isNotEmpty()) {
                    mArrayInterests = ArrayList(user.getInterests(this))

                    // With more than eight interests the preview is the first eight of the sorted
                    // list, so twelve interests give eight cells plus the expand arrow; with eight
                    // or fewer the whole sorted list is used.
                    val previewInterests =
                        if (mArrayInterests!!.size > 8)
                            ArrayList(mArrayInterests!!.getSorted(setting.myInterests).subList(0, 8))
                        else
                            mArrayInterests!!.getSorted(setting.myInterests)

                    if (mArrayInterests!!.size > 8) arrowDown.isVisible(true)

                    // Strips the first and last character of the stored interests text and splits
                    // on commas, so a value like "[3,7,12]" becomes ["3","7","12"], with trailing
                    // empty pieces dropped. A value shorter than two characters makes substring
                    // throw, and the enclosing Try then skips the buttons and distance below.
                    val interestsIds = setting.interests.substring(1, setting.interests.length - 1).split(",".toRegex())
                        .dropLastWhile { it.isEmpty() }.toCollection(ArrayList())

                    mProfileAdapter = ProfileGridViewAdapter(
                        this,
                        previewInterests,
                        interestsIds
                    )

                    interestsGridView.isVisible(true)
                    interestsGridView.isExpanded = true
                    interestsGridView.adapter = mProfileAdapter
                }

                    // The pending button only marks a sent request, so it is never clickable.
                    pendingButton.isEnabled = false

                    // Branches are checked in order, so a friend never sees the request buttons
                    // even if a request flag is also set.
                    when {
                        user.isFriend -> {
                            chatButton.visibility = View.VISIBLE
                            optionsMenu.visibility = View.VISIBLE
                        }
                        user.isReceivedRequest -> {
                            friendButtons.visibility = View.VISIBLE
                        }
                        user.isSentRequest -> {
                            pendingButton.visibility = View.VISIBLE
                        }
                        else -> {
                            friendzoneButton.visibility = View.VISIBLE
                        }
                    }

                    // Index 1 of the coordinates is paired with the stored latitude and index 0
                    // with the longitude, so the profile's point is stored longitude first.
                    val distance =
                        Utils.getDistance(
                            user.location.coordinates[1],
                            setting.latitude.toDouble(),
                            user.location.coordinates[0],
                            setting.longitude.toDouble(),
                            0.0,
                            0.0
                        )
                    // A non-null area text from the profile wins; otherwise the computed distance
                    // is formatted by getDistanceInKm.
                    userDistance.text =
                        user.getArea(this) ?: getDistanceInKm(distance.toString())
            } ?: run {
                // Reuses a chat-message layout as a notice: it hides the profile and shows a bot
                // message stamped with today's date and the current time. Any failure here is
                // ignored.
                try {
                    inf.isVisible(false)
                    deleted_stub.isVisible(true)
                    val timeFormat = SimpleDateFormat("HH:mm")
                    val dateFormat = SimpleDateFormat("dd MMM yyyy")
                    message.text = getString(R.string.deleted_user)
                    message.setTextColor(resources.getColor(R.color.colorGreyTxt))
                    dayLayout.isVisible(false)
                    val date: Date = Calendar.getInstance().time
                    dayTxt.text = dateFormat.format(date)
                    userImg.setImageResource(R.drawable.group)
                    createdAt.text = "FriendZone Bot ${timeFormat.format(date)}"
                    message.setBackgroundResource(R.drawable.bot_message_background)
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Result of toFrienzoneClick. It re-enables the button; on success it animates a check and
     * swaps to the pending button, and on failure it animates a cross and shows a toast.
     */
    override fun onSentRequest(success: Boolean, errorCode: Int?) {
        Try {
            // A null code counts as 200. Any code whose text starts with "4", such as 401 or 404,
            // sets the forced-logout flag and closes the screen.
            if ((errorCode ?: 200).toString().startsWith("4")) {
                setting.isMustLogout = true
                finish()
                return@Try
            }
            Try {
                friendzoneButton.isEnabled = true

                if (success) {
                    friendzoneButton.finish(R.color.colorBlue, R.drawable.ic_baseline_check_100) {
                        friendzoneButton.isVisible(false)
                        pendingButton.isVisible(true)
                    }
                } else {
                    friendzoneButton.finish(R.color.colorBlue, R.drawable.ic_baseline_clear_24) {
                        toast(R.string.error_generic)
                    }
                }
            }
        }
    }

    /**
     * Result of accept or deny. A successful deny animates the deny button and falls back to the
     * friendzone button. A successful accept creates a chat and leaves the rest to onAddChat. A
     * failure reverts both animations.
     */
    override fun onAcceptedDenyRequest(success: Boolean, type: String, errorCode: Int?) {
        Try {
            // return@Try leaves only this first block, so the second block still runs after
            // finish().
            if ((errorCode ?: 200).toString().startsWith("4")) {
                setting.isMustLogout = true
                finish()
                return@Try
            }
            // After a deny the buttons are re-enabled here; after an accept they stay disabled
            // until the animation in onAddChat completes.
            if (type != Constants().ACCEPT_FRIEND_REQUEST) {
                acceptButton.isEnabled = true
                denyButton.isEnabled = true
            }
        }

        Try {
            if (success) {
                if (type == Constants().ACCEPT_FRIEND_REQUEST) {
                    val random = Random()
                    // The new chat id is the current time in milliseconds followed by one random
                    // digit from 0 to 4; for example, 123456 and a draw of 3 give "1234563".
                    chatPresenter.addChat(
                        setting.token,
                        System.currentTimeMillis().toString() + random.nextInt(5).toString(),
                        userId,
                        userCity,
                        false
                    )
                } else {
                    denyButton.finish(R.color.colorRed, R.drawable.ic_baseline_clear_24) {
                        friendButtons.isVisible(false)
                        friendzoneButton.isVisible(true)
                    }
                }
            } else {
                acceptButton.revertAnimation()
                denyButton.revertAnimation()
                toast(R.string.error_generic)
            }
        }
    }

    /**
     * Unfriend result. On success it leaves the shared chat, removes the caller from its
     * participants, sets fromUnfriend in settings and closes the screen.
     */
    override fun onUnFriend(success: Boolean, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        }
        if (!success) {
            toast(R.string.error_generic)
            return
        }
        Try {
            chatButton.isVisible(false)
            friendzoneButton.isVisible(true)

            // leaveUserFromChat must run first because it sets firebaseId, which deleteUserRoom
            // reads.
            leaveUserFromChat()
            deleteUserRoom()
            setting.fromUnfriend = true
            finish()
        }
    }

    /**
     * Follows the same flow as onUnFriend, but hides both action buttons.
     */
    override fun onBlockedUser(success: Boolean, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        }
        if (!success) {
            toast(R.string.error_generic)
            return
        }
        Try {
            chatButton.isVisible(false)
            friendzoneButton.isVisible(false)

            leaveUserFromChat()
            deleteUserRoom()
            setting.fromUnfriend = true
            finish()
        }
    }

    override fun onReportedUser(success: Boolean, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        }
        // A report has no follow-up action; only a toast shows the result.
        toast(if (success) R.string.report_sended else R.string.error_generic)
    }

    /**
     * Result of the chat created on accept. The added flag is not read, so for any non-4xx code
     * the accept animation finishes and the profile and chats reload, which refreshes the friend
     * state.
     */
    override fun onAddChat(added: Boolean, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        }
        Try {
            acceptButton.finish(R.color.colorRed, R.drawable.ic_baseline_check_100) {
                loadUser()

                acceptButton.isEnabled = true
                denyButton.isEnabled = true

                friendButtons.isVisible(false)
                chatButton.isVisible(true)
            }
        }
    }

    /**
     * A null list keeps the previous chats instead of clearing them.
     */
    override fun onGetMyChats(myChats: ArrayList<MyChats>?, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        }
        myChats?.let { chats ->
            myChatsArray = chats
        }
    }

    /**
     * The two Try blocks are separate, so the ad still loads when the profile request or the
     * sign-in throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Try {
            loadUser()
            if (mAuth.currentUser == null) signInUserFirebase()

            SendAnalytics.screenAnalytics(this, "View_UserProfile")
        }
        Try {
            if (!setting.isHaveSubscription) {
                adViewProfile.loadAd(AdRequest.Builder().build())
            }
        }
    }

    /**
     * Button disposal is wrapped in Try, but the presenters' onDestroy calls run outside it.
     */
    override fun onDestroy() {
        super.onDestroy()
        Try {
            acceptButton.dispose()
            denyButton.dispose()
            friendzoneButton.dispose()
        }
        friendPresenter.onDestroy()
        chatPresenter.onDestroy()
        userPresenter.onDestroy()
    }

    /**
     * Closes the screen when it returns to the foreground while the forced-logout flag is set.
     */
    override fun onRestart() {
        super.onRestart()
        if (setting.isMustLogout) finish()
    }

    /**
     * Requests both the profile and the caller's chats; each result arrives through its own
     * callback, onUserLoaded or onGetMyChats.
     */
    private fun loadUser() {
        Try {
            userPresenter.getUser(setting.token, userId)
            chatPresenter.getMyChats(setting.token)
        }
    }

    /**
     * Formats a distance in km from its text. Values below 0.5 show the nearby string; otherwise
     * one decimal digit is kept without rounding, so "12.3456" gives "12.3 km" and "7" gives "7
     * km". Text that is not a number makes toFloat throw.
     */
    private fun getDistanceInKm(dist: String?): String {
        return if (dist == null) "Hide location"
        else {
            when {
                dist.toFloat() < 0.5 -> getString(R.string.nearby)
                dist.contains(".") -> dist.substring(0, dist.indexOf(".") + 2) + " km"
                else -> "$dist km"
            }
        }
    }

    /**
     * Finds the first two-member chat whose members include both the caller and this user, stores
     * its room id and asks the chat presenter to leave it; with no match, firebaseId keeps its old
     * value.
     */
    private fun leaveUserFromChat() {
        Try {
            // Leaves the two-person chat shared with this user
            for (chat in myChatsArray) {
                if (chat.userList.size == 2) {
                    if (chat.members.contains(setting.userId) && chat.members.contains(userId)) {
                        firebaseId = chat.firebaseId
                        chatPresenter.leaveChat(setting.token, chat.firebaseId)
                        break
                    }
                }
            }
        }
    }

    /**
     * Removes the caller's entry under chats, then the room id, then participants, in the Realtime
     * Database. When firebaseId is null the !! throws, the error is logged and nothing is removed.
     */
    private fun deleteUserRoom() {
        try {
            chatsRef = database.getReference("chats")
            chatsRef = chatsRef!!.child(firebaseId!!)
            chatsRef = chatsRef!!.child("participants")
            chatsRef?.child(setting.userId)?.removeValue()
        } catch (e: Exception) {
            Log.e("Delete user", "firebaseId")
        }
    }

    /**
     * Signs in with the stored email and a password built from it; if sign-in fails for any
     * reason, it tries to create that account instead.
     */
    private fun signInUserFirebase() {
        Try {
            mAuth.signInWithEmailAndPassword(
                setting.email,
                "${setting.email}.PASSWORD_SUFFIX"
            ).addOnCompleteListener(this) { task ->
                if (!task.isSuccessful) createUserFirebase()
            }
        }
    }

    /**
     * Creates the account for the same email and password; a failure only shows a toast.
     */
    private fun createUserFirebase() {
        Try {
            mAuth.createUserWithEmailAndPassword(
                setting.email,
                "${setting.email}.PASSWORD_SUFFIX"
            ).addOnCompleteListener(this) { task ->
                if (!task.isSuccessful) toast(R.string.error_generic)
            }
        }
    }

    /**
     * The first click turns the icon to 270 degrees and the next click back to 0, each change
     * animated by a Rotate transition on the top layout.
     */
    fun rotateClick(v: View) {
        Try {
            TransitionManager.beginDelayedTransition(mTopLayout, Rotate())
            mIconFriendzone.rotation = rotation.toFloat()
            rotation = if (rotation == 270) 0 else 270
        }
    }

    fun toBackClick(v: View) {
        finish()
    }

    /**
     * Builds the options popup. Settings and unblock are always removed, and unfriend and block
     * are also removed when the loaded profile is not a friend; if no profile has loaded yet, both
     * stay. Each choice asks for confirmation before calling a presenter.
     */
    fun setOptionClick(v: View) {
        Try {
            val popupMenu = PopupMenu(this, optionsMenu)
            // Force the popup to show item icons through its hidden helper
            try {
                // If the field or its method cannot be found or called, the exception is swallowed
                // and the menu opens without icons.
                val fields = popupMenu.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {

                        field.isAccessible = true
                        val menuPopupHelper = field[popupMenu]
                        val classPopupHelper =
                            Class.forName(menuPopupHelper.javaClass.name)
                        val setForceIconsMethod =
                            classPopupHelper.getMethod(
                                "setForceShowIcon",
                                java.lang.Boolean.TYPE
                            )
                        setForceIconsMethod.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } catch (e: Exception) {
            }

            popupMenu.menuInflater.inflate(R.menu.item_user_menu, popupMenu.menu)
            val menu: Menu = popupMenu.menu
            menu.removeItem(R.id.menu_settings)
            menu.removeItem(R.id.menu_unblock)

            user?.let {
                if (!it.isFriend) {
                    menu.removeItem(R.id.menu_unfriend)
                    menu.removeItem(R.id.menu_block)
                }
            }

            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.menu_unfriend -> {
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.message_unfriend, user?.name))
                            .setPositiveButton(R.string.yes) { dialog, _ ->
                                friendPresenter.unFriend(setting.token, userId)
                                dialog.cancel()
                            }
                            .setNegativeButton(R.string.no) { dialog, _ ->
                                dialog.cancel()
                            }.show()

                    }
                    R.id.menu_block -> {
                        AlertDialog
                            .Builder(this)
                            .setMessage(getString(R.string.message_block, user?.name))
                            .setPositiveButton(R.string.yes) { dialog, _ ->
                                userPresenter.blockUser(setting.token, userId)
                                dialog.cancel()
                            }
                            .setNegativeButton(R.string.no) { dialog, _ ->
                                dialog.cancel()
                            }.show()
                    }
                    R.id.menu_report -> {
                        AlertDialog
                            .Builder(this)
                            .setMessage(getString(R.string.message_report, user?.name))
                            .setPositiveButton(R.string.yes) { dialog, _ ->
                                userPresenter.reportUser(
                                    setting.token,
                                    userId,
                                    "REPORT"
                                )
                                dialog.cancel()
                            }
                            .setNegativeButton(R.string.no) { dialog, _ ->
                                dialog.cancel()
                            }.show()
                    }
                }
                // Returning false reports the click as not consumed; the dialogs are shown either
                // way.
                false
            }
            popupMenu.show()
        }
    }

    fun toChatClick(v: View) {
        Try {
            // first throws when myChatsArray has no two-member chat with both users, for example
            // before onGetMyChats has arrived; Try logs it and no chat opens.
            val room: MyChats = myChatsArray.first {
                it.userList.size == 2 && it.members.contains(setting.userId) &&
                        it.members.contains(userId)
            }

            val chatIntent = Intent(this, ChatActivity::class.java)
            chatIntent.apply {
                putExtra("firebaseId", room.firebaseId)
                putExtra("roomName", user?.name)
                putExtra("userId", userId)
                putExtra("participants", room.userList)
            }
            startActivity(chatIntent)
        }
    }

    /**
     * Disables both buttons and the clicked view, then sends a deny; onAcceptedDenyRequest
     * re-enables them.
     */
    fun denyClick(v: View) {
        Try {
            denyButton.startAnimation()
            acceptButton.isEnabled = false
            denyButton.isEnabled = false
            v.isEnabled = false
            friendPresenter.acceptDenyFriendRequest(
                setting.token,
                userId,
                Constants().DENY_FRIEND_REQUEST
            )
            SendAnalytics.screenAnalytics(this, "FindNewFriends_DenyRequest")
        }
    }

    /**
     * Sends an accept in the same way as denyClick; the buttons stay disabled until onAddChat.
     */
    fun acceptClick(v: View) {
        Try {
            acceptButton.startAnimation()
            acceptButton.isEnabled = false
            denyButton.isEnabled = false
            friendPresenter.acceptDenyFriendRequest(
                setting.token, userId,
                Constants().ACCEPT_FRIEND_REQUEST
            )
            SendAnalytics.screenAnalytics(this, "FindNewFriends_AcceptRequest")
        }
    }

    /**
     * The button stays disabled until onSentRequest re-enables it.
     */
    fun toFrienzoneClick(v: View) {
        Try {
            friendzoneButton.isEnabled = false
            friendzoneButton.startAnimation()
            friendPresenter.sendFriendRequest(setting.token, userId)
            SendAnalytics.screenAnalytics(this, "UserProfile_FriendZoneSent")
        }
    }

    /**
     * Toggles between the full sorted list and its first eight entries and flips the arrow icon.
     * subList(0, 8) throws when there are fewer than eight interests, and Try logs it.
     */
    fun showAllInterestsClick(v: View) {
        Try {
            showAllInterests = !showAllInterests
            mProfileAdapter!!.setList(
                if (showAllInterests)
                    mArrayInterests!!.getSorted(setting.myInterests)
                else
                    ArrayList(mArrayInterests!!.getSorted(setting.myInterests).subList(0, 8))
            )
            arrowDown.setImageResource(if (showAllInterests) R.drawable.arrow_up else R.drawable.arrow_down)
        }
    }

    /**
     * With no profile loaded, user!! throws and Try logs it, so nothing opens.
     */
    fun avatarClick(v: View) {
        Try {
            val intent = Intent(this, FullImageActivity::class.java)
            intent.putExtra("avatar", user!!.avatar)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Runs the block and logs any Exception under the tag "try" with its message, or "error" when
     * the message is null. The rest of the block is skipped, so a throw partway through leaves the
     * screen partly updated.
     */
    private fun Try(closure: () -> Unit) {
        try {
            closure()
        } catch (e: Exception) {
            Log.e("try", e.message ?: "error")
        }
    }
}
