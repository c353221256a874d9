/*
 * Describes the file endpoints and owns the Retrofit client they run on. uploadFile posts a
 * multipart image under a prefix, and generateUrl sends a FileLoadRequest for a token and receives
 * an UploadAnswer. uploadImage PUTs a raw RequestBody to an address the caller passes in. The
 * companion's fileRetrofit builds the client once, rooted at FILE_DOMAIN, with 10-second limits
 * and main-thread callbacks.
 */
package com.app.friendzone.retrofit

import android.os.Handler
import android.os.Looper

import com.app.friendzone.BuildConfig

import com.app.friendzone.model.FileResponse
import com.app.friendzone.model.beta.FileLoadRequest
import com.app.friendzone.model.beta.UploadAnswer

import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Url

interface IFiles {
    @Multipart
    @POST("/api/files/{prefix}")
    fun uploadFile(
        @Header("ApiKey") apiKey: String,
        @Header("AppInfo") appInfo: String,
        @Path("prefix") prefix: String,
        @Part image: MultipartBody.Part,
        @Header("x-api-key") apikey: String = getNewApiKey()
    ): Call<FileResponse>

    /**
     * With no leading slash, this path resolves relative to FILE_DOMAIN and lands under
     * .../avatar/{token}/image/upload. The "/api/files/" route on uploadFile starts with a slash,
     * so it resolves from the host root instead.
     */
    @PUT("{token}/image/upload")
    fun generateUrl(
        @Path("token") token: String,
        @Body request: FileLoadRequest,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<UploadAnswer>

    @PUT
    fun uploadImage(
        @Body image: RequestBody,
        @Url path: String,
        @Header("x-api-key") apiKey: String = getNewApiKey()
    ): Call<Any>

    companion object {
        val FILE_DOMAIN = BuildConfig.API_URL + "avatar/"
        // Built on first access and then shared by every caller. lazy's default mode is
        // synchronized, so concurrent first accesses still create only one instance.
        val fileRetrofit: IFiles by lazy {
            val interceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
            // callTimeout bounds the whole call. A slow upload therefore fails after 10 seconds
            // even if each read and write stays within its own limit.
            val client = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(FILE_DOMAIN)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // Callbacks run on the main thread, as Retrofit does on a device.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
            retrofit.create(IFiles::class.java)
        }

    }
}
