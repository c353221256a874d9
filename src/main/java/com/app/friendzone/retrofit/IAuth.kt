/*
 * Describes the account endpoints for Retrofit: form-encoded POSTs that create a user and open a
 * session, and a form-encoded PUT that updates the profile addressed by the token in its path.
 * Every call carries ApiKey and AppInfo headers from the caller. It also carries an x-api-key
 * header that defaults to getNewApiKey(), which is evaluated afresh on each call that omits it.
 */
package com.app.friendzone.retrofit

import com.app.friendzone.model.CreateUser
import com.app.friendzone.model.LoginUser

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface IAuth {

    @FormUrlEncoded
    @POST("/api/users")
    fun createUser(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Field("email") email: String,
        @Field("password") password: String?,
        @Field("facebook_id") facebook_id: String?,
        @Field("mailing") mailing: Boolean?,
        @Field("type") type: String,
        @Field("platform") platform: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<CreateUser>

    @FormUrlEncoded
    @POST("/api/users/sessions")
    fun loginUser(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Field("email") email: String?,
        @Field("password") password: String?,
        @Field("facebook_id") facebook_id: String?,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<LoginUser>

    /**
     * Each null profile field is dropped from the form, so passing only name = "A" sends just
     * name=A. The token is URL-encoded into the path.
     */
    @FormUrlEncoded
    @PUT("/api/users/{token}")
    fun updateUser(
        @Header("ApiKey") apikey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Field("name") name: String?,
        @Field("birthdate") birthdate: String?,
        @Field("city") city: String?,
        @Field("gender") gender: String?,
        @Field("language") language: String?,
        @Field("user_info") user_info: String?,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>
}
