// Stand-in for Play services' GoogleSignInOptions (Google Sign-In is a sign-in service, not rebuilt): what
// a sign-in asks for. The e-mail address is handed out only when requestEmail() was asked.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(
    internal val requestsEmail: Boolean,
    internal val requestsId: Boolean
) {

    class Builder(options: GoogleSignInOptions) {
        private var email = options.requestsEmail
        private var id = options.requestsId

        /** No ID token is minted: nothing in the stand-in checks one. */
        fun requestIdToken(serverClientId: String): Builder = this

        fun requestEmail(): Builder = apply { email = true }

        fun requestId(): Builder = apply { id = true }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(email, id)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(requestsEmail = false, requestsId = true)
    }
}
