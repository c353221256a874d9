// Stand-in for Play services' GoogleSignIn (Google Sign-In is a sign-in service, not rebuilt).
//
// The signed-in account comes from system property friendzone.google.account, "id;email;name" with an
// optional fourth field, the photo URL. getSignedInAccountFromIntent(data) answers the host's reply to
// GoogleSignInClient.signInIntent:
//  - data == null (the host answered without data, i.e. the user backed out): failed Task, ApiException CANCELED;
//  - the property unset: failed Task, ApiException SIGN_IN_REQUIRED;
//  - otherwise a successful Task with the account (the e-mail only when the options asked for it).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {

    const val ACCOUNT_PROPERTY = "friendzone.google.account"

    /** Options of the client whose sign-in intent was last taken. */
    internal var pendingOptions: GoogleSignInOptions? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        }
        val parts = System.getProperty(ACCOUNT_PROPERTY)?.split(";")
        if (parts == null || parts.size < 3 || parts[0].isBlank()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        }
        val options = pendingOptions ?: GoogleSignInOptions.DEFAULT_SIGN_IN
        val photo = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }
        return Tasks.forResult(
            GoogleSignInAccount(
                id = if (options.requestsId) parts[0].trim() else null,
                email = if (options.requestsEmail) parts[1].trim().takeIf { it.isNotEmpty() } else null,
                displayName = parts[2].trim(),
                photoUrl = photo?.let { Uri.parse(it) }
            )
        )
    }
}
