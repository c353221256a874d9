/*
 * Runs the Google sign-in for ParentAuth. The constructor builds a client that requests an ID
 * token, email and id, and start() launches its sign-in intent with request code SIGN_IN_RC. The
 * host activity must pass the returned task to handleSignInResult. That method copies the account
 * into the shared fields and starts the inherited login.
 */
package com.app.friendzone.utils.signers

import android.app.Activity
import com.app.friendzone.R
import com.app.friendzone.utils.SendAnalytics
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleAuth(ctx: Activity) : ParentAuth(ctx) {

    private lateinit var mGoogleSignInClient: GoogleSignInClient

    init {
        mGoogleSignInClient = GoogleSignIn.getClient(ctx, gso)
        mGoogleSignInClient.signOut()
    }

    /**
     * gso has no backing field, so the init block above can read it; each read builds a new
     * options object.
     */
    private val gso: GoogleSignInOptions
        get() = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(ctx.getString(R.string.default_web_client_id))
                .requestEmail()
                .requestId()
                .build()


    fun start() {
        ctx.startActivityForResult(mGoogleSignInClient.signInIntent, SIGN_IN_RC)
    }

    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed, so in that case no fields are
            // copied and no login is attempted.
            val account = completedTask.getResult(ApiException::class.java)
            name = account?.displayName
            email = account?.email
            serviceId = account?.id
            avatar = account?.photoUrl?.toString()
            authPresenter.loginUser(email, null, serviceId)

            mGoogleSignInClient.signOut()
        } catch (e: ApiException) {
            SendAnalytics.screenAnalytics(ctx, "Google_46")
        }

    }

    companion object {
        const val SIGN_IN_RC = 1
    }

}
