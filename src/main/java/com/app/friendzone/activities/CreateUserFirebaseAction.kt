package com.app.friendzone.activities

/**
 * Creates the Firebase account with the same e-mail and password that SignInUserFirebaseAction
 * signs in with; CreateUserCompleteListener then joins the room.
 */
class CreateUserFirebaseAction(val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        activity.mAuth.createUserWithEmailAndPassword(activity.setting.email, activity.setting.email + ".PASSWORD_SUFFIX_PLACEHOLDER")
            .addOnCompleteListener(activity, CreateUserCompleteListener(this))
    }
}
