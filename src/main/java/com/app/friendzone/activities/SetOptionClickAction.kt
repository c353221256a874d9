/*
 * Builds the room's options popup from the shared user menu, trims it to the room kind, then
 * routes each choice. Settings opens the group screen at once. The three one-to-one actions call a
 * presenter only after a yes/no dialog. The unblock item is removed in every case.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import com.app.friendzone.R

/**
 * The room's options, as on the other user's profile: unfriend, block and report the other member
 * of a one-to-one room (ChatActivity answers them in onUnFriend, onBlockedUser and
 * onReportedUser). A group room offers its settings instead.
 */
internal class SetOptionClickAction(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        val popupMenu = PopupMenu(activity, activity.findViewById<View>(R.id.optionsMenu))
        popupMenu.menuInflater.inflate(R.menu.item_user_menu, popupMenu.menu)
        val menu = popupMenu.menu
        menu.removeItem(R.id.menu_unblock)
        // mChatGroup is set by SetViewAction only when the intent carried a group, so non-null
        // means a group room.
        if (activity.mChatGroup != null) {
            menu.removeItem(R.id.menu_unfriend)
            menu.removeItem(R.id.menu_block)
            menu.removeItem(R.id.menu_report)
        } else {
            menu.removeItem(R.id.menu_settings)
        }
        // roomName fills the dialog text. In a one-to-one room, ChatsAdapter sets it to the other
        // member's name.
        val name = activity.intent.getStringExtra("roomName")

        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.menu_settings -> {
                    activity.startActivity(Intent(activity, GroupsChatActivity::class.java).putExtra("group", activity.mChatGroup))
                }
                R.id.menu_unfriend -> confirm(R.string.message_unfriend, name) {
                    // activity.userId is the other member's id from the intent. For a group it is
                    // empty, but these items are removed there.
                    activity.friendPresenter.unFriend(activity.setting.token, activity.userId)
                }
                R.id.menu_block -> confirm(R.string.message_block, name) {
                    activity.userPresenter.blockUser(activity.setting.token, activity.userId)
                }
                R.id.menu_report -> confirm(R.string.message_report, name) {
                    // The report is sent with a fixed comment text.
                    activity.userPresenter.reportUser(activity.setting.token, activity.userId, "REPORT")
                }
            }
            false
        }
        popupMenu.show()
    }

    /** Asks "yes/no" with the message about [name]; yes runs [action]. */
    private fun confirm(message: Int, name: String?, action: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(message, name))
            .setPositiveButton(R.string.yes) { dialog, _ ->
                action()
                // The request is started before the dialog closes, and nothing here waits for its
                // result.
                dialog.cancel()
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.cancel()
            }.show()
    }
}
