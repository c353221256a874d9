// Stand-in for Firebase Auth (not served here): e-mail + password accounts and the signed-in
// user, kept in this process. Results come as real play-services Tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

interface AuthResult

class FirebaseAuth private constructor() {

    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    /** Fails when the e-mail has an account already. Success signs the new user in. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase(Locale.ROOT)
        if (key.isEmpty() || password.isEmpty())
            return Tasks.forException(IllegalArgumentException("E-mail and password must not be empty"))
        if (accounts.containsKey(key))
            return Tasks.forException(IllegalStateException("The e-mail address is already in use by another account"))
        val account = Account(password, FirebaseUser(UUID.randomUUID().toString().replace("-", "")))
        accounts[key] = account
        return signedIn(account.user)
    }

    /** Fails for an unknown e-mail or a wrong password. */
    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.trim().lowercase(Locale.ROOT)]
            ?: return Tasks.forException(IllegalStateException("There is no user record for this e-mail"))
        if (account.password != password)
            return Tasks.forException(IllegalStateException("The password is invalid"))
        return signedIn(account.user)
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(object : AuthResult {})
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
