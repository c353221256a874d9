/*
 * Presents the user's chat list and chat changes to a ChatView by sending requests to a chat
 * backend through Retrofit. Each method builds a request body, enqueues the call, and on response
 * or failure passes the result to the view through Try, which drops the callback once onDestroy
 * has run. onDestroy must be called when the view goes away: it clears the view and context
 * references and sets isWork to false so that callbacks arriving later do nothing.
 */
package com.app.friendzone.presenter.controllers

import android.content.Context
import com.app.friendzone.model.MyChatsResult
import com.app.friendzone.model.beta.FirebaseId
import com.app.friendzone.presenter.interfaces.ChatPresenter
import com.app.friendzone.retrofit.IChat
import com.app.friendzone.retrofit.API_KEY
import com.app.friendzone.retrofit.chatAPI
import com.app.friendzone.retrofit.isInternetError
import com.app.friendzone.retrofit.retrofitBeta
import com.app.friendzone.view.ChatView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatPresenterImpl(private var context: Context?, private var chatView: ChatView?) : ChatPresenter {
    /**
     * Set to false only by onDestroy; Try reads it before running any view callback.
     */
    var isWork = true

    override fun getMyChats(token: String?) {
        retrofitBeta.create(IChat::class.java).getMyChats(token ?: "").enqueue(object :
            Callback<MyChatsResult> {
            override fun onResponse(call: Call<MyChatsResult>, response: Response<MyChatsResult>) {
                // The body's data can be null, for example when the server answers with an error,
                // so the view gets both the list and the HTTP code to tell the cases apart.
                Try { chatView?.onGetMyChats(response.body()?.data, response.code()) }
            }

            override fun onFailure(call: Call<MyChatsResult>, t: Throwable) {
                t.isInternetError(context)
                // A network failure reaches the view as null data with code 200, so the view
                // cannot rely on the code alone.
                Try { chatView?.onGetMyChats(null,200) }
            }
        })
    }

    override fun addChat(
        token: String?,
        firebase_id: String?,
        user_ids: String?,
        info: String?,
        is_group: Boolean?
    ) {
        // The comma-separated ids become the members list, so "5,7" gives ["5","7"]; a null or
        // empty string gives a list holding one empty string.
        retrofitBeta.create(IChat::class.java).addChat(
            token ?: "",
            CreateChat(
                firebase_id,
                (user_ids ?: "").split(","),
                info, is_group = is_group
            )
        ).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                Try {
                    // The call counts as a success only when Retrofit returned no error body,
                    // which means a 2xx response.
                    chatView?.onAddChat(
                        response.errorBody() == null,
                        response.code()
                    )
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                t.isInternetError(context)
                Try {
                    chatView?.onAddChat(false, 200)
                }
            }
        })
    }

    override fun addMemberToChat(token: String?, firebase_id: String?, user_id: String?) {
        // The whole request is built inside Try, so a null firebase_id or user_id throws at the !!
        // and is silently dropped; no request is sent and the view hears nothing.
        Try {
            retrofitBeta.create(IChat::class.java).addMembersChat(
                token ?: "",
                AddMemberRequest(firebase_id!!, user_id!!)
            ).enqueue(object :
                Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                }

            })
        }
    }

    override fun editChat(
        token: String,
        firebase_id: String?,
        image: String?,
        info: String?,
        isGroup: Boolean?
    ) {
        // Reuses CreateChat with null members, so an edit changes the image, info and group flag
        // but not the member list.
        retrofitBeta.create(IChat::class.java)
            .editChat(
                token, CreateChat(
                    firebase_id,
                    null,
                    info,
                    image = image,
                    is_group = isGroup
                )
            ).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    Try {
                        chatView?.onEditChat(
                            response.errorBody() == null,
                            response.code()
                        )
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    t.isInternetError(context)
                    Try {
                        chatView?.onEditChat(false, 200)
                    }
                }
            })
    }

    override fun updateLastChat(token: String?, firebase_id: String?, last_message: Boolean?) {
        // Every argument must be non-null: a null one throws from the !! in the caller, before the
        // request is sent, because this call sits outside Try.
        chatAPI.updateLastChat(
            API_KEY,
            "android;2.7.7",
            token!!,
            firebase_id!!,
            last_message!!
        ).enqueue(object : Callback<Any> {
            override fun onFailure(call: Call<Any>, t: Throwable) {
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {

            }
        })
    }

    override fun leaveChat(token: String?, firebase_id: String?) {
        // A null firebase_id is sent as an empty string inside FirebaseId rather than stopping the
        // request.
        retrofitBeta.create(IChat::class.java).leaveChat(
            token ?: "",
            FirebaseId(firebase_id ?: "")
        ).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                Try {
                    chatView?.onLeaveChat(
                        response.errorBody() == null,
                        response.code()
                    )
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                t.isInternetError(context)
                Try {
                    chatView?.onLeaveChat(false, 200)
                }
            }
        })
    }

    /**
     * Clearing both references lets the view and context be released while requests are still in
     * flight.
     */
    override fun onDestroy() {
        chatView = null
        context = null
        isWork = false
    }

    /**
     * Body for addMembersChat; both fields are required, and addMemberToChat checks this with !!.
     */
    data class AddMemberRequest(val firebase_id: String, val user_id: String)
    /**
     * Body shared by addChat and editChat; is_group defaults to false when a caller leaves it out.
     */
    data class CreateChat(
        val firebase_id: String?,
        val members: List<String>? = null,
        val info: String? = null,
        val image: String? = null,
        val is_group: Boolean? = false
    )

    // Runs the block only while the presenter is alive; exceptions are ignored
    fun Try(tryBlock: () -> Unit) {
        if (isWork) try {
            tryBlock.invoke()
        } catch (e: Exception) {
        }
    }

}
