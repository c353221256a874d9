/*
 * Runs the Facebook sign-in for ParentAuth. The constructor opens the Facebook login screen at
 * once, and start() registers the callback that receives its outcome. On success, a Graph "me"
 * request fetches the profile, fills the shared email, name, serviceId and avatar fields, and
 * hands off to the inherited login flow. The callback is registered only in start(), so start()
 * must run before the login result arrives. The host activity must also forward its activity
 * results to callbackManager, or no callback fires.
 */
package com.app.friendzone.utils.signers

import android.app.Activity
import android.os.Bundle
import com.app.friendzone.model.CreateUser
import com.app.friendzone.utils.SendAnalytics
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookAuth(ctx: Activity) : ParentAuth(ctx) {



    var isFB = false

     var callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Login starts as soon as the object is built, asking for the public_profile and email read
     * permissions.
     */
    init {
        LoginManager.getInstance().logInWithReadPermissions(ctx, listOf("public_profile", "email"))
    }


    fun start() {
        isFB = true
        setUpFacebook()
    }

    private fun setUpFacebook() {
        try {
            LoginManager.getInstance().registerCallback(callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(loginResult: LoginResult) {
                            val request = GraphRequest
                                    .newMeRequest(loginResult.accessToken, GraphRequest.GraphJSONObjectCallback { userJson, response ->
                                        try {


                                            // The response may have no email, so it falls back to
                                            // an empty string. A missing first_name or id makes
                                            // getString throw, and the catch below handles that.
                                            email = if (!userJson.has("email")) "" else userJson.getString("email")
                                            name = userJson.getString("first_name")
                                            serviceId = userJson.getString("id")
                                            // The avatar URL is built from the profile id and asks
                                            // for a 500 by 500 picture.
                                            avatar = "http://graph.facebook.com/" + serviceId + "/picture?breaking_change=profile_picture&width=500&height=500"

                                            if(email == ""){
                                                email = "$serviceId@facebook.com"
                                            }

                                            loginFacebook()


                                        } catch (e: Exception) {
                                            SendAnalytics.screenAnalytics(ctx, "Facebook_47")
                                        }
                                    })
                            val parameters = Bundle()
                            // Names the fields the me request returns, which match the keys read
                            // in the callback above.
                            parameters.putString("fields", "id, first_name, last_name, email")
                            request.parameters = parameters
                            // The request runs asynchronously, so the fields are filled and
                            // loginFacebook runs only when the callback fires.
                            request.executeAsync()
                        }

                        override fun onCancel() {

                        }

                        override fun onError(exception: FacebookException) {
                            SendAnalytics.screenAnalytics(ctx, "Facebook_59")
                        }
                    })
        } catch (e: Exception) {
            SendAnalytics.screenAnalytics(ctx, "Facebook_62")
        }

    }

    internal fun loginFacebook() {
        authPresenter.loginUser(email, null, serviceId)
    }


    override fun onCreatedUser(createUser: CreateUser?, error: String) {
        super.onCreatedUser(createUser, error)

    }

}
