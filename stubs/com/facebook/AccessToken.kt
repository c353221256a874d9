// Stand-in for the Facebook SDK's AccessToken: the token a login grants, for the account it signed in
// (see LoginManager) and the permissions it asked for.
package com.facebook

class AccessToken internal constructor(
    val token: String,
    val userId: String,
    val permissions: Set<String>,
    internal val account: FacebookAccount
)

/** The signed-in account: "id;email;name" (email may be empty) from system property friendzone.facebook.account. */
internal class FacebookAccount(val id: String, val email: String, val name: String) {

    companion object {
        const val PROPERTY = "friendzone.facebook.account"

        fun fromSetting(): FacebookAccount? {
            val parts = System.getProperty(PROPERTY)?.split(";") ?: return null
            if (parts.size < 3 || parts[0].isBlank()) return null
            return FacebookAccount(parts[0].trim(), parts[1].trim(), parts[2].trim())
        }
    }
}
