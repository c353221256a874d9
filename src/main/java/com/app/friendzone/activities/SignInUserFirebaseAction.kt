/*
 * Signs in to Firebase with the stored e-mail and the password built from it;
 * SignInUserFirebaseListener handles the result.
 */
package com.app.friendzone.activities

internal class SignInUserFirebaseAction(val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        activity.mAuth.signInWithEmailAndPassword(activity.setting.email, activity.setting.email + ".PASSWORD_SUFFIX_PLACEHOLDER")
            .addOnCompleteListener(activity, SignInUserFirebaseListener(this))
    }
}
