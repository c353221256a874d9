/*
 * Sends login, sign-up and profile-update requests through authAPI asynchronously and reports each
 * outcome to an AuthView. Every request carries API_KEY and the same fixed client tag. A callback
 * passes the body or true on success, and null, false or an error message on an error body or a
 * transport failure. Callbacks read authView and context only when they fire, so after onDestroy
 * the results are dropped and messages come back empty.
 */
package com.app.friendzone.presenter.controllers

import android.content.Context
import com.app.friendzone.R
import com.app.friendzone.model.CreateUser
import com.app.friendzone.model.LoginUser
import com.app.friendzone.presenter.interfaces.AuthPresenter
import com.app.friendzone.retrofit.API_KEY
import com.app.friendzone.retrofit.authAPI
import com.app.friendzone.retrofit.isInternetError
import com.app.friendzone.view.AuthView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthPresenterImpl(var context: Context?, var authView: AuthView?): AuthPresenter {
    override fun loginUser(email: String?, password: String?, facebook_id: String?) {
        authAPI.loginUser(API_KEY, "android;2.7.7", email, password, facebook_id).enqueue(object : Callback<LoginUser> {
            override fun onResponse(call: Call<LoginUser>, response: Response<LoginUser>) {
                Try {
                    // Retrofit leaves errorBody null only for a successful response, so the body
                    // is passed on (and may itself be null); any error body gives the view null.
                    if (response.errorBody() == null) authView?.onLoggedUser(response.body())
                    else authView?.onLoggedUser(null)
                }
            }

            override fun onFailure(call: Call<LoginUser>, t: Throwable) {
                isInternetError(t, context)
                Try {
                    authView?.onLoggedUser(null)
                }
            }
        })
    }


    override fun createUser(email: String?, password: String?, facebook_id: String?, mailing: Boolean?) {
        // A null email throws here, before anything is queued and outside Try, so the view is
        // never told.
        authAPI.createUser(API_KEY, "android;2.7.7", email!!, password, facebook_id, mailing, "REGULAR", "android").enqueue(object : Callback<CreateUser> {
            override fun onResponse(call: Call<CreateUser>, response: Response<CreateUser>) {
                // On success the message is an empty string; on failure status 422 picks
                // error_created_user, while any other status such as 500 gets error_generic.
                if (response.errorBody() == null) Try { authView?.onCreatedUser(response.body(), "") }
                else Try { authView?.onCreatedUser(
                    null,
                    getString(
                        if (response.raw().code == 422)
                            R.string.error_created_user
                        else
                            R.string.error_generic
                    )
                ) }
            }

            override fun onFailure(call: Call<CreateUser>, t: Throwable) {
                isInternetError(t, context)
                Try { authView?.onCreatedUser(null, getString(R.string.error_generic)) }
            }
        })
    }

    private fun getString(stringId: Int): String {
        // Yields an empty string once context is null, for example after onDestroy, instead of
        // reading resources.
        return if (context == null) "" else context!!.getString(stringId)
    }


    override fun updateUser(token: String?, name: String?, birthdate: String?, city: String?, gender: String?, language: String?, user_info: String?) {
        // As with email in createUser, a null token throws here before the request is sent.
        authAPI.updateUser(API_KEY, "android;2.7.7", token!!, name, birthdate, city, gender, language, user_info).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                Try {
                    when {
                        // Only success or failure reaches the view; the response body is ignored.
                        response.errorBody() == null -> authView?.onUpdatedUser(true)
                        else -> authView?.onUpdatedUser(false)
                    }
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                isInternetError(t, context)
                Try {
                    authView?.onUpdatedUser(false)
                }
            }
        })
    }

    /**
     * Requests already in flight still complete, but their view calls become no-ops through the
     * safe calls.
     */
    override fun onDestroy() {
        authView = null
        context = null
    }

    // Runs the action and ignores any exception it throws
    fun Try(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
        }
    }
}
