/*
 * Describes the friend endpoints: sending a request, answering one and removing a friend. Each is
 * addressed by the token in the path and carries the other party in a JSON body.
 */
package com.app.friendzone.retrofit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface IFriend {
    /**
     * The target goes in a UserId JSON body rather than in the path.
     */
    @POST("/{token}/friend-requests/new")
    fun sendFriendRequest(
        @Path("token") token: String,
        @Body idJson: UserId,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<Any>

    /**
     * The accept-or-deny answer and its target travel together in one ResponseToFriendzoneRequest
     * body.
     */
    @PUT("/{token}/friend-requests/modify")
    fun acceptDenyFriendRequest(
        @Path("token") token: String,
        @Body response: ResponseToFriendzoneRequest,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<Any>

    /**
     * Unlike the other two calls, this one also needs ApiKey and AppInfo headers from the caller.
     */
    @PUT("/{token}/remove-friend")
    fun unFriend(
        @Header("ApiKey") apiKey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Body user_id: UserId,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<Any>

}
