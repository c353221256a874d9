/*
 * Reads the room's extras from the intent that opened ChatActivity and primes the activity's state
 * before the database actions run. It stores firebaseId in the shared companion field and keeps
 * the group and its name when present. It also wires the title tap and makes the message field's
 * keyboard action a send.
 */
package com.app.friendzone.activities

import android.view.inputmethod.EditorInfo
import com.app.friendzone.R
import com.app.friendzone.model.MyChats
import com.app.friendzone.model.User
import com.app.friendzone.ui.AldoApacheTextView
import com.app.friendzone.ui.MontserratRegularEditText

internal class SetViewAction(val activity: ChatActivity): ()->Unit{
    override fun invoke(){
        activity.userId = activity.intent.getStringExtra("userId")
        // A missing firebaseId throws here.
        val firebaseId = activity.intent.getStringExtra("firebaseId")!!
        ChatActivity.firebaseId = firebaseId
        activity.findViewById<AldoApacheTextView>(R.id.roomName)?.setText(activity.intent.getStringExtra("roomName"))
        try{
            activity.mChatGroup = activity.intent.getSerializableExtra("group") as MyChats
            // The group's name is cached under group_<firebaseId>, or an empty string when
            // roomName is absent.
            activity.setting.setString("group_$firebaseId", activity.intent.getStringExtra("roomName") ?: "")
        }catch(e: Exception){
            // a missing or invalid group extra leaves the current group unchanged
        }
        activity.findViewById<AldoApacheTextView>(R.id.roomName)?.setOnClickListener(SetViewClickListener(this))
        // A missing participants extra makes this cast throw.
        activity.mParticipants = activity.intent.getSerializableExtra("participants") as java.util.ArrayList<User>
        activity.findViewById<MontserratRegularEditText>(R.id.messageTxt).imeOptions = EditorInfo.IME_ACTION_SEND
        activity.findViewById<MontserratRegularEditText>(R.id.messageTxt).setRawInputType(1)
    }


}
