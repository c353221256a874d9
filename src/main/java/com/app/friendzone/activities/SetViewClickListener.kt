package com.app.friendzone.activities

import android.content.Intent
import android.view.View

/**
 * A tap on a group room's name opens the group in GroupsChatActivity; a one-to-one room has none.
 */
internal class SetViewClickListener(private val owner: SetViewAction) : View.OnClickListener {
    override fun onClick(v: View?) {
        val group = owner.activity.mChatGroup ?: return
        owner.activity.startActivity(Intent(owner.activity, GroupsChatActivity::class.java).putExtra("group", group))
    }
}
