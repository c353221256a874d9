/*
 * Describes the chat endpoints for Retrofit. Most address the caller by a token segment under
 * "/{token}/chat/" and send JSON bodies built from types nested in ChatPresenterImpl or from
 * FirebaseId. updateLastChat instead uses an "/api/chats/" form-encoded route with ApiKey and
 * AppInfo headers. In every method, x-api-key defaults to getNewApiKey(), which is evaluated on
 * each call that omits it.
 */
package com.app.friendzone.retrofit

import com.app.friendzone.model.MyChatsResult
import com.app.friendzone.model.beta.FirebaseId
import com.app.friendzone.presenter.controllers.ChatPresenterImpl

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface IChat {

    /**
     * A bodiless GET whose only input is the token path segment and the x-api-key header.
     */
    @GET("/{token}/chat/my-chats")
    fun getMyChats(
        @Path("token") token: String,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<MyChatsResult>

    /**
     * last_message is a non-null Boolean sent as a form field, so it always appears as true or
     * false, never omitted.
     */
    @FormUrlEncoded
    @PUT("/api/chats/{token}/{firebase_id}")
    fun updateLastChat(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Path("firebase_id") firebase_id: String,
        @Field("last_message") last_message: Boolean,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    @POST("/{token}/chat/new")
    fun addChat(
        @Path("token") token: String,
        @Body chat: ChatPresenterImpl.CreateChat,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<Any>

    @PUT("/{token}/chat/add-member")
    fun addMembersChat(
        @Path("token") token: String,
        @Body request: ChatPresenterImpl.AddMemberRequest,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<Any>

    /**
     * Reuses the CreateChat body type from addChat, so an edit is sent in the same JSON shape as a
     * creation.
     */
    @PUT("/{token}/chat/edit")
    fun editChat(
        @Path("token") token: String,
        @Body body: ChatPresenterImpl.CreateChat,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * The chat to leave travels as a FirebaseId JSON body, not as a path segment.
     */
    @PUT("/{token}/chat/leave")
    fun leaveChat(
        @Path("token") token: String,
        @Body firebase_id: FirebaseId,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>
}
