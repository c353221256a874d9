// Stand-in for the Facebook SDK's LoginManager (Facebook login is a sign-in service, not rebuilt).
//
// logInWithReadPermissions starts an activity for result (action LOGIN_ACTION, request code
// LOGIN_REQUEST_CODE) in place of Facebook's login screen; the host (a test or the launcher) answers it.
// When the activity hands that result to the CallbackManager, the registered callback gets:
//  - onCancel() for any result code but RESULT_OK;
//  - onSuccess(LoginResult) for RESULT_OK when system property friendzone.facebook.account holds the
//    signed-in account as "id;email;name" (email may be empty);
//  - onError(FacebookException) for RESULT_OK when that property is unset.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookAccount
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import java.util.UUID

class LoginManager private constructor() {

    private var permissions: Set<String> = emptySet()

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        this.permissions = permissions.toSet()
        activity.startActivityForResult(Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE)
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).registerCallback(LOGIN_REQUEST_CODE) { resultCode, _ ->
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel()
            } else {
                val account = FacebookAccount.fromSetting()
                if (account == null) {
                    callback.onError(FacebookException("No Facebook account is set (${FacebookAccount.PROPERTY})"))
                } else {
                    val token = AccessToken(UUID.randomUUID().toString(), account.id, permissions, account)
                    callback.onSuccess(LoginResult(token))
                }
            }
        }
    }

    companion object {
        const val LOGIN_ACTION = "com.facebook.login.STAND_IN_LOGIN"
        const val LOGIN_REQUEST_CODE = 64206

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
