// Stand-in for Intercom's Registration: who to identify the user as.
package io.intercom.android.sdk.identity

class Registration {

    var email: String? = null
        private set

    fun withEmail(email: String): Registration = apply { this.email = email }

    companion object {
        @JvmStatic
        fun create(): Registration = Registration()
    }
}
