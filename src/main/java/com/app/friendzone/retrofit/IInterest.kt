/*
 * Describes the interest and matching endpoints: fetching the category cache, saving chosen
 * interests as an InterestsList body, and getting a SuggestionResult either paged or filtered by
 * location and age.
 */
package com.app.friendzone.retrofit

import com.app.friendzone.model.beta.Cache
import com.app.friendzone.model.beta.InterestsList
import com.app.friendzone.model.beta.SuggestionResult

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface IInterest {

    /**
     * Takes no token; the only input is the x-api-key header.
     */
    @GET("/categories")
    fun getCacheInterests(
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Cache>

    @PUT("/{token}/my-profile/interests")
    fun setMyInterests(
        @Path("token") token: String,
        @Body interestsList: InterestsList,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    /**
     * limit, offset and force_calculate become query parameters. limit = 20, offset = 40,
     * force_calculate = true gives ?limit=20&offset=40&force_calculate=true.
     */
    @GET("/{token}/matches")
    fun getSuggestions(
        @Header("ApiKey") apiKey: String,
        @Header("AppInfo") appInfo: String,
        @Path("token") token: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("force_calculate") force_calculate: Boolean,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<SuggestionResult>

    /**
     * Every filter is a path segment written with toString, so ("t", 52.5, 13.4, 18, 30) gives
     * t/matches/52.5/13.4/18/30. With no leading slash, this path is resolved relative to the base
     * URL.
     */
    @GET("{token}/matches/{latitude}/{longitude}/{min-age}/{max-age}")
    fun getFilteredSuggestions(
        @Path("token") token: String,
        @Path("latitude") latitude: Double,
        @Path("longitude") longitude: Double,
        @Path("min-age") minAge: Int,
        @Path("max-age") maxAge: Int,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<SuggestionResult>

}
