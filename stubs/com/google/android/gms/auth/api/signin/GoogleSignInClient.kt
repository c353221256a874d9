// Stand-in for Play services' GoogleSignInClient: signInIntent is the intent the app starts for result in
// place of Google's account picker (action SIGN_IN_ACTION); the host (a test or the launcher) answers it,
// and GoogleSignIn.getSignedInAccountFromIntent reads the answer.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {

    val signInIntent: Intent
        get() {
            GoogleSignIn.pendingOptions = options
            return Intent(SIGN_IN_ACTION)
        }

    fun signOut(): Task<Void> {
        GoogleSignIn.pendingOptions = null
        return Tasks.forResult<Void>(null)
    }

    companion object {
        const val SIGN_IN_ACTION = "com.google.android.gms.auth.STAND_IN_SIGN_IN"
    }
}
