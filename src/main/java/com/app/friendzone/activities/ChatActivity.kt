/*
 * Runs one Firebase-backed chat room screen. onCreate builds the views, the message list and the
 * keyboard send handling through action objects, then either hands off to a sign-in action when no
 * Firebase user exists or registers this room's participants and token and opens the chat
 * database. Sending pushes a row under chatsRef. Presenter callbacks for unfriend, block and
 * report either flag a logout and close or leave the room. The companion fields are shared across
 * instances, and each step runs inside Try, which closes the screen on any exception.
 */
package com.app.friendzone.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.transition.TransitionManager
import com.app.friendzone.R
import com.app.friendzone.adapter.MessagesAdapter
import com.app.friendzone.extensions.toast
import com.app.friendzone.model.Chat
import com.app.friendzone.model.ChatFirebaseRow
import com.app.friendzone.model.MyChats
import com.app.friendzone.model.User
import com.app.friendzone.presenter.controllers.ChatPresenterImpl
import com.app.friendzone.presenter.controllers.FriendPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.ui.AldoApacheTextView
import com.app.friendzone.ui.MontserratRegularEditText
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.ChatView
import com.app.friendzone.view.FriendView
import com.app.friendzone.view.UserView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.transitionseverywhere.Rotate

class ChatActivity : AppCompatActivity(), FriendView, ChatView, UserView {

    /**
     * Lazy, so the presenter is built on first use; onDestroy touches all three presenters, which
     * creates any that were never used.
     */
    val friendPresenter: FriendPresenterImpl by lazy {
        FriendPresenterImpl(this, this)
    }

    val userPresenter: UserPresenterImpl by lazy {
        UserPresenterImpl(this, this)
    }

    private val chatPresenter: ChatPresenterImpl by lazy {
        ChatPresenterImpl(this, this)
    }



    override fun onDestroy() {
        super.onDestroy()
        friendPresenter.onDestroy()
        userPresenter.onDestroy()
        chatPresenter.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Alternates between 270 and 0; rotateClick applies the current value and then flips it.
     */
    private var rotation = 270
    val setting by lazy { Setting(this) }

    /**
     * Static state shared by every ChatActivity instance: firebaseId selects the node
     * chats/<firebaseId>, and leaveChat is consumed in onResume.
     */
    companion object {
        var leaveChat = false
        var firebaseId = ""
    }

    var mChatsAdapter: MessagesAdapter? = null
    var mChatGroup: MyChats? = null
    lateinit var database: FirebaseDatabase
    lateinit var chatsRef: DatabaseReference
    lateinit var mAuth: FirebaseAuth
    val mChatsArray = ArrayList<Chat>()
    var userId: String? = null
    var mParticipants = ArrayList<User>()

    // Registered for the "CHAT_OPEN" local broadcast
    private val mMessageReceiver = object : BroadcastReceiver() {
        // Receives the broadcast but takes no action on it.
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // The Firebase instances are assigned before updateUsersChatRoom runs, because that method
        // reads the lateinit database and mAuth.
        Try {

            setView()

            setChats()

            setKeyboardSendMessage()

            mAuth = FirebaseAuth.getInstance()
            database = FirebaseDatabase.getInstance()

            if (mAuth.currentUser == null) {
                signInUserFirebase()
            } else {
                updateUsersChatRoom()
                setChatDatabase()
            }
            SendAnalytics.screenAnalytics(this@ChatActivity, "View_Chat")
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver, IntentFilter("CHAT_OPEN"))
        }

    }

    private fun setView() {
        Try(
            SetViewAction(
                this
            )
        )
    }

    fun setChats(isShowStub: Boolean = false) {
        Try(
            SetChatsAction(
                this,
                isShowStub
            )
        )
    }

    private fun setKeyboardSendMessage() {
        Try(
            SetKeyboardSendMessageAction(
                this
            )
        )

    }

    /**
     * Records the last chat through the presenter, builds a row from the typed text and the stored
     * profile, appends it with push(), which creates a new unique child key, and then clears the
     * input.
     */
    fun sendChatMessage() {

        Try {

            chatPresenter.updateLastChat(setting.token, firebaseId, true)

            // This is a server-side placeholder that becomes the server's time when the write is
            // stored.
            val ts = ServerValue.TIMESTAMP

            var text = findViewById<MontserratRegularEditText>(R.id.messageTxt).text.toString()

            text = setFirstCharToUpperCase(text)

            val message = ChatFirebaseRow(
                ts,
                text,
                authUser_Id = setting.userId,
                authUser_Image = setting.avatar,
                authUser_Name = setting.name,
                deviceId = setting.deviceId
            )
            // The row goes under whatever node chatsRef currently points to, which is set by the
            // most recent method that reassigned it.
            chatsRef.push().setValue(message)
            findViewById<MontserratRegularEditText>(R.id.messageTxt).setText("")

        }

    }

    /**
     * For example, "hello" becomes "Hello". An empty string makes first() throw, and the catch
     * returns it unchanged.
     */
    private fun setFirstCharToUpperCase(text: String): String {
        return try {
            Character.toUpperCase(text.first()) + text.substring(1)
        } catch (e: Exception) {
            text
        }
    }

    fun createUserFirebase() {
        Try(
            CreateUserFirebaseAction(
                this
            )
        )
    }

    private fun signInUserFirebase() {
        Try(
            SignInUserFirebaseAction(
                this
            )
        )
    }

    fun setChatDatabase() {
        Try(
            SetChatDatabaseAction(
                this
            )
        )
    }

    /**
     * Writes participant id to name under chats/<firebaseId>/participants, then the user's uid
     * under tokens. chatsRef is reassigned step by step and ends at the tokens node. A null
     * participant id throws at !!, and Try then closes the screen.
     */
    fun updateUsersChatRoom() {
        Try {
            chatsRef = database.getReference("chats")
            chatsRef = chatsRef.child(firebaseId)
            chatsRef = chatsRef.child("participants")
            for (participant in mParticipants) {
                chatsRef.child(participant._id!!).setValue(participant.name)
            }

            chatsRef = database.getReference("chats")
            chatsRef = chatsRef.child(firebaseId)
            chatsRef = chatsRef.child("tokens")
            chatsRef.child(mAuth.uid!!).setValue(mAuth.uid)

        }
    }

    /**
     * Removes only this user's participants entry; the tokens entry is left in place.
     */
    private fun deleteUserRoom() {
        Try {
            chatsRef = database.getReference("chats")
            chatsRef = chatsRef.child(firebaseId)
            chatsRef = chatsRef.child("participants")
            chatsRef.child(setting.userId).removeValue()
        }
    }

    /**
     * Codes are matched by their first decimal digit: 401 gives "401", which sets the logout flag
     * and closes, while 500 falls through. return inside the inline let exits onUnFriend itself.
     */
    override fun onUnFriend(success: Boolean, errorCode: Int?) {

        errorCode?.let {

            if (it.toString().startsWith("4")) {
                setting.isMustLogout = true
                finish()
                return
            }
        }

        if (!success) {
            toast(R.string.error_generic)
            return
        }
        // Leaving goes through two paths: the presenter call and the direct removal from the
        // room's participants node.
        Try {
            chatPresenter.leaveChat(setting.token, firebaseId)

            deleteUserRoom()
        }
    }

    /**
     * Follows the same rules as onUnFriend: a 4xx code forces a logout, a failure shows a toast,
     * and a success leaves the room.
     */
    override fun onBlockedUser(success: Boolean, errorCode: Int?) {

        errorCode?.let {

            if (it.toString().startsWith("4")) {
                setting.isMustLogout = true
                finish()
                return
            }
        }

        if (!success) {
            toast(R.string.error_generic)
            return
        }
        Try {
            chatPresenter.leaveChat(setting.token, firebaseId)

            deleteUserRoom()
        }
    }

    /**
     * A report never leaves the room; it only shows a toast for the outcome.
     */
    override fun onReportedUser(success: Boolean, errorCode: Int?) {

        errorCode?.let {

            if (it.toString().startsWith("4")) {
                setting.isMustLogout = true
                finish()
                return
            }
        }

        toast(if (success) R.string.report_sended else R.string.error_generic)
    }

    override fun onResume() {
        super.onResume()

        Try {
            // finish() does not stop this method, so the checks below still run in the same call.
            if (leaveChat) {
                deleteUserRoom()
                leaveChat = false
                finish()
            }

            // A pending group name is shown, stored under the key "group_<firebaseId>" and then
            // reset to empty.
            if (Constants().NEW_GROUP_NAME != "") {
                findViewById<AldoApacheTextView>(R.id.roomName)?.text = Constants().NEW_GROUP_NAME
                mChatGroup?.info = Constants().NEW_GROUP_NAME
                setting.setString("group_$firebaseId", Constants().NEW_GROUP_NAME)
                Constants().NEW_GROUP_NAME = ""
            }

            if (setting.fromUnfriend) {
                setting.fromUnfriend = false
                finish()
            }
        }

    }

    /**
     * Closes the screen on return to it if a 4xx callback flagged a logout.
     */
    override fun onRestart() {
        super.onRestart()
        if (setting.isMustLogout) finish()
    }

    /**
     * Example: with rotation at 270 the icon animates to 270 and the field becomes 0, so the next
     * click animates back to 0.
     */
    fun rotateClick(icon: View) {
        val topBar: ViewGroup = findViewById<RelativeLayout>(R.id.topBar)!!
        TransitionManager.beginDelayedTransition(topBar, Rotate())
        icon.rotation = rotation.toFloat()
        rotation = if (rotation == 270)
            0
        else 270
    }

    fun toBackClick(v: View) {
        finish()
    }

    fun setOptionClick(v: View) {
        Try(
            SetOptionClickAction(
                this
            )
        )
    }

    fun sendClick(v: View) {
        Try {
            // Sends only when the input text is not empty.
            if (findViewById<MontserratRegularEditText>(R.id.messageTxt)?.text.toString() != "") sendChatMessage()
        }
    }

    /**
     * Runs the action and turns any Exception into closing the screen. Nothing is logged or shown
     * to the user.
     */
    fun Try(action: () -> Unit) {
        try {
            action.invoke()
        } catch (e: Exception) {

            finish()
        }
    }

}
