/*
 * Shows one notification about a friend request or an accepted request, built from the intent
 * extras "id", "type" and "name". onCreate runs setView to set the text and the button's action,
 * then asks chatPresenter for the user's chats with the stored token. The button stays disabled
 * and animating until onGetMyChats stores the list. For a request, the button opens
 * ProfileActivity. For an acceptance, it looks in that list for the shared chat and opens
 * ChatActivity. The accept path therefore depends on the chat list having arrived first.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import com.app.friendzone.R
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.extensions.Try
import com.app.friendzone.model.MyChats
import com.app.friendzone.presenter.controllers.ChatPresenterImpl
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.ChatView
import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : AppCompatActivity() , ChatView {

    // Filled from the intent in setView; each stays null if its extra is absent.
    private var type: String? = null
    private var otherUserId:String? = null
    private var name: String? = null
    private val chatPresenter: ChatPresenterImpl by lazy { ChatPresenterImpl(this,this) }
    private val setting: Setting by lazy { Setting(this) }
    // Starts empty and is replaced in onGetMyChats; until then an accept click can match nothing.
    private  var myChatsArray: ArrayList<MyChats> = ArrayList()

    override fun onDestroy() {
        super.onDestroy()
        Try {
            button.dispose() }
        chatPresenter.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        setView()

        chatPresenter.getMyChats(setting.token)
        // Disabling the button while loading keeps an accept click from searching the still-empty
        // chat list.
        button.startAnimation()
        button.isEnabled = false

    }

    private fun setView(){
        try {
            // The other user's id, passed on as "userId" to the profile or chat screen.
            otherUserId = intent.getStringExtra("id")
            type = intent.getStringExtra("type")
            name = intent.getStringExtra("name")

            // Any other type leaves the text and button as the layout defines them, with no click
            // listener.
            if (type == Constants().NOTIFICATION_FRIEND_REQUEST){
                text.text = getString(R.string.friendzoned_request, name)
                button.text = getString(R.string.see_profile)
                button.setOnClickListener {
                    this.startActivity(Intent(this,ProfileActivity::class.java).apply { putExtra("userId",otherUserId) })
                    finish()
                }
            }else if (type == Constants().NOTIFICATION_FRIEND_ACCEPT){
                text.text = getString(R.string.friendzoned_accept, name)
                button.text = getString(R.string.go_back)
                button.setOnClickListener {
                    // Open the one-to-one chat shared with the user who accepted the request
                    myChatsArray.find {
                        // Only a chat with exactly two users that contains both the current user
                        // and otherUserId matches; with no match the click does nothing.
                        it.userList.size == 2 && it.members.contains(setting.userId) && it.members.contains(otherUserId!!)
                    }?.run {
                        this@NotificationActivity.startActivity(
                            Intent(
                                this@NotificationActivity,
                                ChatActivity::class.java
                            ).apply {
                                // firebaseId and participants come from the matched chat; roomName
                                // is the notifier's name taken from the intent.
                                putExtra("firebaseId", this@run.firebaseId)
                                putExtra("roomName", this@NotificationActivity.name)
                                putExtra("userId", otherUserId)
                                putExtra("participants", this@run.userList)
                            })
                        finish()
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                        }
            }
        } catch (e: Exception) {

        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit animation with the same fade used when leaving for the chat.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

    }

    override fun onGetMyChats(
        myChats: ArrayList<MyChats>?,
        errorCode: Int?
    ) {
        // A null list keeps the earlier one, yet the button is still enabled, so accept clicks
        // then find no chat.
        myChats?.run { myChatsArray = myChats}
        button.isEnabled = true
        button.revertAnimation()
    }


}
