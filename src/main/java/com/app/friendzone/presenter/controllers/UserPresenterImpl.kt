/*
 * Turns user-account actions into asynchronous Retrofit calls and reports each outcome to the held
 * UserView. Each method builds a request from the token and arguments, enqueues it, and in the
 * callback passes the view a parsed body or a success flag, plus the HTTP status. Every view call
 * is wrapped in Try, so an exception thrown by the view stays inside the callback. In the methods
 * that report back, a transport failure goes to isInternetError with the stored context and
 * reaches the view as null or false with status 200. The view and context are shared mutable
 * fields; once onDestroy clears them, later callbacks skip the view through safe calls.
 */
package com.app.friendzone.presenter.controllers

import android.content.Context
import com.app.friendzone.model.RequestSetLocation
import com.app.friendzone.model.Result
import com.app.friendzone.model.User
import com.app.friendzone.model.beta.Answer
import com.app.friendzone.presenter.interfaces.UserPresenter
import com.app.friendzone.retrofit.API_KEY
import com.app.friendzone.retrofit.IUser
import com.app.friendzone.retrofit.UserId
import com.app.friendzone.retrofit.isInternetError
import com.app.friendzone.retrofit.retrofitBeta
import com.app.friendzone.retrofit.userAPI
import com.app.friendzone.retrofit.userAPIBeta
import com.app.friendzone.view.UserView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both constructor arguments are nullable and kept in var fields so onDestroy can drop them; every
 * view call goes through ?. so a null view is skipped without error.
 */
class UserPresenterImpl(internal var context: Context?, internal var userView: UserView?) :
    UserPresenter {
    override fun updateAvatar(token: String?, avatar: String?) {
        // token is asserted with !!, so a null token throws in the caller before any request is
        // enqueued; a null avatar is sent as an empty string instead.
        userAPI.updateAvatar(API_KEY, "android;2.7.7", token!!, avatar?:"")
            .enqueue(object : Callback<Any> {
                // Both callbacks are empty, so neither the view nor isInternetError hears about
                // this request's outcome.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                }

                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                }

            })
    }

    override fun updateDeviceId(token: String?, device_id: String?) {
        // Both token and device_id must be non-null, or !! throws before enqueueing; as with
        // updateAvatar, the outcome is not reported anywhere.
        userAPI.updateDeviceId(API_KEY, "android;2.7.7", token!!, device_id!!)
            .enqueue(object : Callback<Any> {
                override fun onFailure(call: Call<Any>, t: Throwable) {
                }

                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                }

            })
    }

    override fun getUser(token: String?, user_id: String?) {
        // The IUser service is created from retrofitBeta on every call, and null token or user_id
        // become empty strings rather than throwing.
        val service = retrofitBeta.create(IUser::class.java)
        service.getUser(token ?: "", user_id ?: "").enqueue(object : Callback<Answer> {
            override fun onResponse(call: Call<Answer>, response: Response<Answer>) {
                Try {
                    // A non-null errorBody marks a non-2xx response, and the view then gets null
                    // with the real status; for example, a 404 reaches onUserLoaded(null, 404).
                    if (response.errorBody() == null) {
                        userView?.onUserLoaded(response.body(), response.code())
                    } else
                        userView?.onUserLoaded(null, response.code())
                }
            }

            override fun onFailure(call: Call<Answer>, t: Throwable) {
                // The view receives null with status 200 here, so null together with 200 is how it
                // sees a transport failure.
                isInternetError(t, context)
                Try { userView?.onUserLoaded(null, 200) }
            }
        })
    }

    override fun changePassword(email: String?) {
        userAPI.changePassword(API_KEY, "android;2.7.7", email!!)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // Success is derived as errorBody() == null, so any 2xx counts even with an
                    // empty body; the status is passed along for the view to branch on.
                    Try { userView?.onChangePassword(response.errorBody() == null, response.code()) }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    isInternetError(t, context)
                    Try { userView?.onChangePassword(false, 200) }
                }

            })
    }

    override fun setLocation(token: String, latitude: Double, longitude: Double, cityName: String?) {
        // Coordinates and the optional city name travel in a RequestSetLocation body; the token
        // parameter is non-nullable, so callers must supply it, and the result is ignored.
        retrofitBeta.create(IUser::class.java).setLocation(token, RequestSetLocation(latitude, longitude, cityName)).enqueue(object : Callback<Any> {
            override fun onFailure(call: Call<Any>, t: Throwable) {
            }
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
            }
        })
    }

    override fun getFriends(token: String?) {
        val service = retrofitBeta.create(IUser::class.java)
        service.getFriends(token!!).enqueue(object : Callback<ArrayList<User>> {
            override fun onResponse(
                call: Call<ArrayList<User>>,
                response: Response<ArrayList<User>>
            ) {
                // Unlike getUser, the body is forwarded without checking errorBody; on an error
                // status Retrofit's body() is null, so the view gets null with that code.
                Try { userView?.onGetFriends(response.body(), response.code()) }
            }

            override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
                isInternetError(t, context)
                Try { userView?.onGetFriends(null, 200) }
            }
        })
    }

    override fun deleteUser(id: String?, token: String?) {
        // The id comes before the token in this signature, unlike the token-first order of the
        // other methods.
        userAPI.deleteUser(API_KEY, "android;2.7.7", id!!, token!!).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                Try { userView?.onDeleteUser(response.errorBody() == null, response.code()) }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                isInternetError(t, context)
                Try { userView?.onDeleteUser(false, 200) }
            }
        })
    }

    override fun blockUser(token: String?, user_id: String?) {
        val service = retrofitBeta.create(IUser::class.java)
        // Like unblockUser, this beta call sends API_KEY and wraps the target id in UserId, while
        // the other beta calls here send only the token and their own arguments.
        service.blockUser(API_KEY, "android;2.7.7", token!!, UserId(user_id!!)).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                Try { userView?.onBlockedUser(response.errorBody() == null, response.code()) }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                isInternetError(t, context)
                Try { userView?.onBlockedUser(false, 200) }
            }

        })
    }

    override fun unblockUser(token: String?, user_id: String?) {
        val service = retrofitBeta.create(IUser::class.java)
        service.unblockUser(API_KEY, "android;2.7.7", token!!, UserId(user_id!!)).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    Try { userView?.onUnblockedUser(response.errorBody() == null, response.code()) }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    isInternetError(t, context)
                    Try { userView?.onUnblockedUser(false, 200) }
                }

            })
    }

    override fun reportUser(token: String?, user_id: String?, comment: String?) {
        // A null comment is sent as an empty string, while token and user_id must be non-null.
        userAPI.reportUser(
            API_KEY,
            "android;2.7.7",
            token!!,
            user_id!!,
            comment ?: ""
        ).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                Try { userView?.onReportedUser(response.errorBody() == null, response.code()) }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                isInternetError(t, context)
                Try { userView?.onReportedUser(false, 200) }
            }
        })
    }

    override fun getMe(token: String?) {
        retrofitBeta.create(IUser::class.java).getMe(token!!).enqueue(object : Callback<com.app.friendzone.model.beta.Result> {
                override fun onResponse(call: Call<com.app.friendzone.model.beta.Result>, response: Response<com.app.friendzone.model.beta.Result>) {
                    Try {
                        if (response.errorBody() == null) {
                            // Only the data field of the wrapper Result is passed on; if the body
                            // itself is null, ?. yields null for the view.
                            userView?.onMeLoaded(response.body()?.data, response.code())
                        } else
                            userView?.onMeLoaded(null, response.code())
                    }
                }

                override fun onFailure(call: Call<com.app.friendzone.model.beta.Result>, t: Throwable) {
                    // Here the view is notified before isInternetError runs, the reverse of the
                    // order in getUser and getFriends.
                    Try { userView?.onMeLoaded(null, 200) }
                    isInternetError(t, context)
                }

            })
    }

    override fun getSentRequests(token: String?) {
        userAPIBeta.getSentRequests(token!!).enqueue(object : Callback<Result> {
            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (response.errorBody() == null) {
                    // A missing data list becomes empty, and the list is reversed before delivery,
                    // so [a, b, c] from the server reaches the view as [c, b, a]. If a success
                    // response has no body, body()!! throws inside Try and the view is not called.
                    Try { userView?.onGetSentRequests((response.body()!!.data ?: emptyList()).reversed(), response.code()) }
                } else
                    Try { userView?.onGetSentRequests(null, response.code()) }
            }

            override fun onFailure(call: Call<Result>, t: Throwable) {
                Try { userView?.onGetSentRequests(null,200) }
                isInternetError(t, context)
            }
        })
    }

    override fun getReceivedRequests(token: String?) {
        userAPIBeta.getReceivedRequests(token!!).enqueue(object : Callback<Result> {
            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (response.errorBody() == null) {
                    // Same flow as getSentRequests: null data becomes an empty list, the order is
                    // reversed, and a missing body ends silently inside Try.
                    Try { userView?.onGetReceivedRequests((response.body()!!.data ?: emptyList()).reversed(), response.code()) }
                } else
                    Try { userView?.onGetReceivedRequests(null, response.code()) }
            }

            override fun onFailure(call: Call<Result>, t: Throwable) {
                Try { userView?.onGetReceivedRequests(null, 200) }
                isInternetError(t, context)
            }

        })
    }

    /**
     * After this, pending callbacks still run, but ?. skips the view, and isInternetError receives
     * a null context.
     */
    override fun onDestroy() {
        userView = null
        context = null
    }


    // Runs the action and silently ignores any exception it throws
    internal fun Try(action: () -> Unit) {
        // Only Exception is caught, so Errors thrown by the action still propagate out of the
        // callback.
        try {
            action()
        } catch (e: Exception) {
        }
    }
}
