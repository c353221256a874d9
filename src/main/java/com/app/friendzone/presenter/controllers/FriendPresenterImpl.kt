/*
 * Sends friend requests, answers incoming ones and removes friends through the IFriend service
 * from retrofitBeta, reporting each outcome to the attached FriendView. Each operation builds the
 * service, enqueues one asynchronous call and maps the result to a success flag plus status code.
 * On a transport failure, isInternetError gets the throwable and context before the view is told.
 * View calls go through Try and ?., so their exceptions are dropped and nothing reaches the view
 * after onDestroy clears the references.
 */
package com.app.friendzone.presenter.controllers

import android.content.Context

import com.app.friendzone.presenter.interfaces.FriendPresenter
import com.app.friendzone.retrofit.API_KEY
import com.app.friendzone.retrofit.IFriend
import com.app.friendzone.retrofit.ResponseToFriendzoneRequest
import com.app.friendzone.retrofit.UserId
import com.app.friendzone.retrofit.isInternetError
import com.app.friendzone.retrofit.retrofitBeta
import com.app.friendzone.view.FriendView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FriendPresenterImpl(
    private var mContext: Context?, private var friendView: FriendView?
) : FriendPresenter {
    override fun onDestroy() {
        mContext = null
        friendView = null
    }

    /**
     * token and id are unwrapped with !! outside Try, so a null throws NullPointerException to the
     * caller and no request is sent.
     */
    override fun sendFriendRequest(token: String?, id: String?) {
        // A new service proxy is created on every call rather than kept in a field.
        val service = retrofitBeta.create(IFriend::class.java)
        service.sendFriendRequest(
            token!!,
            UserId(id!!)
        ).enqueue(object : Callback<Any?> {
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                isInternetError(t, mContext)
                Try {
                    // Fails with the fixed 200 code; onResponse reports success only for a 2xx
                    // answer, whose error body is null.
                    friendView?.onSentRequest(success = false, errorCode = 200)
                }
            }

            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                Try {
                    friendView?.onSentRequest(success = response.errorBody() == null, errorCode = response.code())

                }
            }
        })
    }

    /**
     * Like the other operations, it throws to the caller before any request if token, id or type
     * is null.
     */
    override fun acceptDenyFriendRequest(token: String?, id: String?, type: String?) {
        val service = retrofitBeta.create(IFriend::class.java)
        // toBoolean is true only for "true" in any letter case, so "TRUE" gives true while
        // "false", "yes" or "1" all give false.
        service.acceptDenyFriendRequest(
            token!!, ResponseToFriendzoneRequest(id!!,
                type!!.toBoolean())
        )
            .enqueue(object : Callback<Any?> {
                // The untouched type string goes back to the view, so the result can be matched to
                // the action that was tried.
                override fun onFailure(call: Call<Any?>, t: Throwable) {
                    isInternetError(t, mContext)
                    Try {
                        friendView?.onAcceptedDenyRequest(
                            success = false,
                            type = type,
                            errorCode = 200
                        )
                    }
                }

                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    Try {
                        friendView?.onAcceptedDenyRequest(
                            success = response.errorBody() == null,
                            type = type,
                            errorCode = response.code()
                        )
                    }
                }
            })
    }

    override fun unFriend(token: String?, id: String?) {
        val service = retrofitBeta.create(IFriend::class.java)
        // Unlike the other two calls, this one also sends API_KEY and the fixed client tag ahead
        // of the token.
        service.unFriend(
            API_KEY,
            "android;2.7.7",
            token!!, UserId(id!!)
        ).enqueue(object : Callback<Any?> {
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                isInternetError(t, mContext)
                Try {
                    friendView?.onUnFriend(success = false, errorCode = 200)
                }
            }

            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                Try {
                    // success is true for 2xx responses, whose error body is null, and false for
                    // error codes.
                    friendView?.onUnFriend(success = response.errorBody() == null,
                        errorCode = response.code())
                }
            }
        })
    }

    // Runs the action, ignoring any exception it throws
    fun Try(action: () -> Unit) {
        // As in the other presenter, only Exception is caught, so Errors from the view still
        // propagate.
        try {
            action()
        } catch (e: Exception) {}
    }
}
