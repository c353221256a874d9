/*
 * Handles completion of the Firebase user creation. On success it registers the room's
 * participants and token and then sets up the chat database, in that order; on failure it shows a
 * generic error toast.
 */
package com.app.friendzone.activities

import com.app.friendzone.R
import com.app.friendzone.extensions.toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

class CreateUserCompleteListener(
    private val action: CreateUserFirebaseAction
): OnCompleteListener<AuthResult>{

    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            action.activity.updateUsersChatRoom()
            action.activity.setChatDatabase()
        } else {
            action.activity.toast(R.string.error_generic)
        }
    }
}
