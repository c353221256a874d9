package com.app.friendzone.retrofit

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.app.friendzone.BuildConfig
import com.app.friendzone.R
import com.app.friendzone.extensions.toast

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Sent in the "ApiKey" header of the older endpoints.
val API_KEY = BuildConfig.phpApiKey

// Sent in the "x-api-key" header of every call.
fun getNewApiKey(): String = BuildConfig.goApiKey

// Built like IFiles.fileRetrofit. Callbacks run on the main thread, as Retrofit does on a device.
private fun newRetrofit(): Retrofit {
    val interceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
    val client = OkHttpClient.Builder()
        .addInterceptor(interceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    val mainHandler = Handler(Looper.getMainLooper())
    return Retrofit.Builder()
        .baseUrl(BuildConfig.API_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .callbackExecutor { mainHandler.post(it) }
        .build()
}

// The older endpoints (/api/...), called with the ApiKey and AppInfo headers.
private val retrofitOld: Retrofit by lazy { newRetrofit() }

// The newer endpoints (/{token}/...).
val retrofitBeta: Retrofit by lazy { newRetrofit() }

val authAPI: IAuth by lazy { retrofitOld.create(IAuth::class.java) }
val userAPI: IUser by lazy { retrofitOld.create(IUser::class.java) }
val userAPIBeta: IUser by lazy { retrofitBeta.create(IUser::class.java) }
val chatAPI: IChat by lazy { retrofitOld.create(IChat::class.java) }
val fileAPI: IFiles by lazy { retrofitOld.create(IFiles::class.java) }

// Tells the user when a call failed for a lost connection; true then. A null context shows nothing.
fun Throwable.isInternetError(context: Context?): Boolean {
    val lost = this is UnknownHostException || this is SocketException || this is SocketTimeoutException
    if (lost) context?.toast(R.string.error_connection)
    return lost
}

@JvmName("isInternetErrorOf")
fun isInternetError(t: Throwable, context: Context?): Boolean = t.isInternetError(context)

// Request bodies.
data class UserId(val user_id: String)

data class ResponseToFriendzoneRequest(val user_id: String, val accept: Boolean)
