/*
 * Declares the user endpoints for Retrofit in two URL groups. The first is form-encoded /api/users
 * calls carrying ApiKey and AppInfo headers. The second is /{token} calls with a JSON body or
 * none. Every method also sends x-api-key, filled by default from getNewApiKey, so callers pass
 * only the route values. Each method returns a Call that the caller still has to enqueue or
 * execute.
 */
package com.app.friendzone.retrofit

import com.app.friendzone.model.RequestSetLocation
import com.app.friendzone.model.Result
import com.app.friendzone.model.User
import com.app.friendzone.model.beta.Answer

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface IUser {

    // Old base (userAPI): ApiKey and AppInfo headers, paths under /api/users.

    @FormUrlEncoded
    @PUT("/api/users/{token}/avatar")
    fun updateAvatar(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Field("avatar") avatar: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * The device id goes in the form body as device_id, for the token in the path.
     */
    @FormUrlEncoded
    @PUT("/api/users/{token}/device")
    fun updateDeviceId(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Field("device_id") device_id: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * No token is sent. The account is picked by the e-mail in the form body.
     */
    @FormUrlEncoded
    @POST("/api/users/password")
    fun changePassword(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Field("email") email: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * The path puts the token before the target id, whatever order the parameters are listed in.
     */
    @DELETE("/api/users/{token}/{id}")
    fun deleteUser(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("id") id: String,
        @Path("token") token: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * The reported user's id and the comment are sent as form fields.
     */
    @FormUrlEncoded
    @POST("/api/users/{token}/reports")
    fun reportUser(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Field("user_id") user_id: String,
        @Field("comment") comment: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    // Beta base (retrofitBeta, userAPIBeta): paths under /{token}.

    @GET("/{token}/my-profile")
    fun getMe(
        @Path("token") token: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<com.app.friendzone.model.beta.Result>

    /**
     * The viewed user's id follows the token in the path.
     */
    @GET("/{token}/users/{user_id}")
    fun getUser(
        @Path("token") token: String,
        @Path("user_id") user_id: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Answer>

    /**
     * The Gson converter serializes RequestSetLocation as the JSON body.
     */
    @PUT("/{token}/my-profile/location")
    fun setLocation(
        @Path("token") token: String,
        @Body body: RequestSetLocation,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * The answer is read as a plain JSON array of users.
     */
    @GET("/{token}/friends")
    fun getFriends(
        @Path("token") token: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<ArrayList<User>>

    /**
     * blockUser and unblockUser use the token base yet also send the ApiKey and AppInfo headers.
     * The target goes in a JSON body as user_id.
     */
    @PUT("/{token}/block-user")
    fun blockUser(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Body body: UserId,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    @PUT("/{token}/unblock-user")
    fun unblockUser(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Body body: UserId,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * Sent and received requests are read into the same Result shape.
     */
    @GET("/{token}/friend-requests/sent")
    fun getSentRequests(
        @Path("token") token: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Result>

    @GET("/{token}/friend-requests/received")
    fun getReceivedRequests(
        @Path("token") token: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Result>
}
