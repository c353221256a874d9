/*
 * Links the app user from Setting to a Firebase account and stores a users/<userId> row holding
 * the device id and Firebase uid. setFirebase writes the row at once if a Firebase user is signed
 * in. Otherwise it signs in with email-based credentials, creates the account when sign-in fails,
 * and writes the row on success. Each method swallows its exceptions.
 */
package com.app.friendzone.utils

import android.app.Activity

import com.app.friendzone.R
import com.app.friendzone.extensions.toast
import com.app.friendzone.model.UserFirebaseRow
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class FirebaseManager(
    private val mActivity: Activity,
    private val setting: Setting
) {
    /**
     * Assigned in init; if getInstance throws they stay unset, and a later access throws an
     * exception that each method's catch absorbs.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var userRef: DatabaseReference
    private lateinit var db: FirebaseDatabase

    init {
        try {
            auth = FirebaseAuth.getInstance()
            db = FirebaseDatabase.getInstance()
        } catch (e: Exception) {
        }
    }

    fun setFirebase() {
        try {
            if(auth.currentUser == null) signInUserFirebase()
            else updateFirebaseUser()
        } catch (e: Exception) {
        }
    }

    fun removeDeviceId() {
        try {
            userRef =
                db.getReference("users")
            userRef = userRef.child(setting.userId)
            // Writes the literal string "null" into both fields rather than deleting the node.
            userRef.setValue(UserFirebaseRow("null", "null"))
        } catch (e: Exception) {
        }
    }

    private fun updateFirebaseUser() {
        try {
            userRef =
                db.getReference("users")
            userRef = userRef.child(setting.userId)
            // setValue replaces the whole node, so any other children under this user are removed.
            userRef.setValue(UserFirebaseRow(setting.deviceId, auth.uid))
        } catch (e: Exception) {
        }
    }

    // The Firebase account password is derived from the user's email
    private fun createUserFirebase() {
        try {
            auth.createUserWithEmailAndPassword(
                setting.email,
                setting.email + "<PASSWORD_SUFFIX>"
            )
                .addOnCompleteListener(
                    mActivity,
                    OnCompleteListener<AuthResult?> { task ->
                        if (task.isSuccessful) {
                            updateFirebaseUser()
                        } else {
                            // A failed account creation ends the chain here with a toast; there is
                            // no retry.
                            mActivity.applicationContext.toast(R.string.error_generic)
                        }
                    })
        } catch (e: Exception) {
        }
    }

    private fun signInUserFirebase() {
        try {
            auth.signInWithEmailAndPassword(
                setting.email,
                setting.email + "<PASSWORD_SUFFIX>"
            )
                .addOnCompleteListener(
                    mActivity,
                    OnCompleteListener<AuthResult?> { task ->
                        if (task.isSuccessful) {
                            updateFirebaseUser()
                        } else {
                            // Any sign-in failure, not only a missing account, leads to an
                            // account-creation attempt.
                            createUserFirebase()
                        }
                    })
        } catch (e: Exception) {
        }
    }

}
