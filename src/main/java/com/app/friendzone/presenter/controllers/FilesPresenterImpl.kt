/*
 * Uploads an image file as the user's avatar in a multipart request and reports the resulting URL
 * and status code to the attached FilesView. Every view call goes through Try and the safe-call
 * operator, so exceptions raised there are dropped.
 */
package com.app.friendzone.presenter.controllers

import android.content.Context

import com.app.friendzone.model.FileResponse
import com.app.friendzone.presenter.interfaces.FilesPresenter
import com.app.friendzone.retrofit.API_KEY
import com.app.friendzone.retrofit.fileAPI
import com.app.friendzone.retrofit.isInternetError
import com.app.friendzone.view.FilesView

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FilesPresenterImpl(
    private var mContext: Context?, private var filesView
    : FilesView?) : FilesPresenter {
    /**
     * Once both references are null, callbacks still in flight reach the view only through ?. and
     * so deliver nothing.
     */
    override fun onDestroy() {
        filesView = null
        mContext = null
    }

    override fun uploadAvatar(file: File?) {
        var filePart: MultipartBody.Part? = null
        // A null file throws at file!! and the exception is swallowed, which leaves filePart null.
        try {
            // Create a request body from the file
            val fileReqBody = RequestBody.create("image/*".toMediaTypeOrNull(), file!!)
            // Create MultipartBody.Part using file request-body and file name
            filePart = MultipartBody.Part.createFormData("file", file.name, fileReqBody)
        }catch (e:Exception){}
        // If the part could not be built, no request is sent and the view gets the same null-URL,
        // 200-code result as a network failure.
        if(filePart == null){
            filesView?.onUpload(null,200,null)
            return@uploadAvatar
        }
        // The upload sends the API key, a fixed client tag, the "avatar" type and the part, and
        // enqueue runs it asynchronously.
        fileAPI.uploadFile(API_KEY, "android;2.7.7", "avatar", filePart)
            .enqueue(object : Callback<FileResponse> {
                override fun onFailure(call: Call<FileResponse>, t: Throwable) {
                    isInternetError(t, mContext)
                    Try {
                        filesView?.onUpload(null, 200, null)
                    }
                }
                override fun onResponse(call: Call<FileResponse>, response: Response<FileResponse>) {
                    Try {
                        // A null error body marks a 2xx answer, so the URL comes from the parsed
                        // body; any other answer gives a null URL with the real code.
                        if (response.errorBody() == null) {
                            filesView?.onUpload(response.body()!!.mUrl, response.code(), null)
                        } else { filesView?.onUpload(null, response.code(), null)}
                    }
                }
            })
    }

    // Runs the action, ignoring any exception it throws
    fun Try(action: () -> Unit) {
        // Only Exception is caught, so Errors such as OutOfMemoryError still propagate.
        try {
            action()
        } catch (e: Exception) {}
    }
}
