/*
 * Reacts to a finished Firebase sign-in: on success the action's activity updates the chat room
 * and then sets the chat database; on any failure it creates the user instead.
 */
package com.app.friendzone.activities

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

internal class SignInUserFirebaseListener(private val action: SignInUserFirebaseAction) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>){
        if(task.isSuccessful){
            action.activity.updateUsersChatRoom()
            action.activity.setChatDatabase()
        }
        else{
            action.activity.createUserFirebase()
        }
    }

}
