package com.app.friendzone.activities

import android.view.inputmethod.EditorInfo
import com.app.friendzone.R
import com.app.friendzone.ui.MontserratRegularEditText

/**
 * The keyboard's send action sends the message, as sendClick does; empty text is skipped.
 */
internal class SetKeyboardSendMessageAction(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<MontserratRegularEditText>(R.id.messageTxt).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (v.text.toString() != "") activity.sendChatMessage()
                true
            } else false
        }
    }
}
