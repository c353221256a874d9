/*
 * Uploads a user-chosen image in two steps: the bitmap is written to a cache file, the beta API is
 * asked for an upload URL for that file, and the file is then sent to that URL.
 * uploadAvatarAfterVerification is the entry point, and loadSelectedAvatar routes the file to the
 * avatar path or the chat path. Both paths end in uploadImage, which reports to
 * filesView.onUpload. onDestroy clears the context and view, and the callbacks reach the view only
 * through safe calls.
 */
package com.app.friendzone.presenter.controllers

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.app.friendzone.extensions.getCompressed
import com.app.friendzone.extensions.toast
import com.app.friendzone.model.beta.FileLoadRequest
import com.app.friendzone.model.beta.UploadAnswer
import com.app.friendzone.presenter.interfaces.IApiFilesService
import com.app.friendzone.retrofit.IFiles
import com.app.friendzone.retrofit.isInternetError
import com.app.friendzone.retrofit.retrofitBeta
import com.app.friendzone.view.FilesView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import okio.ByteString.Companion.encodeUtf8

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context and view are nullable vars so that onDestroy can drop them while requests are still
 * in flight.
 */
class ApiFilesService(private var mContext: Context?, private var filesView: FilesView?) : IApiFilesService {

    override fun onDestroy() {
        filesView = null
        mContext = null
    }

    override fun uploadAvatarAfterVerification(
        bitmap: Bitmap,
        typeOfImage: String,
        currentFileSize: Long,
        token: String,
        chatFirebaseId: String
    ) {
        // Integer division turns the size into whole kilobytes. For example, 10,485,760 gives
        // 10240 and passes, 10,486,783 also gives 10240 and passes, and 10,486,784 gives 10241 and
        // is rejected.
        if (currentFileSize / 1024 > 10240) {
            mContext!!.toast("picture size must be less than 10MB")
        } else {
            val outStream = ByteArrayOutputStream()
            // The stream is opened before the format is checked, which is why the else branch
            // still has to close it.
            val f = File(mContext!!.cacheDir, "IMG_${System.currentTimeMillis()}.$typeOfImage")
            val fos = FileOutputStream(f)
            when (typeOfImage) {
                "jpg" -> {
                    bitmap.getCompressed().compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                    // Writing, flushing and closing before the upload starts means the file holds
                    // every compressed byte when asRequestBody reads it.
                    fos.write(outStream.toByteArray())
                    fos.flush()
                    fos.close()
                    loadSelectedAvatar(f, token,chatFirebaseId,typeOfImage)
                }
                "png" -> {
                    bitmap.getCompressed().compress(Bitmap.CompressFormat.PNG, 100, outStream)
                    fos.write(outStream.toByteArray())
                    fos.flush()
                    fos.close()
                    loadSelectedAvatar(f, token,chatFirebaseId,typeOfImage)
                }
                else -> {
                    fos.close()
                    mContext!!.toast("the picture format must be 'png' or 'jpg'")
                }
            }
        }
    }

    private fun loadSelectedAvatar(f: File, token: String,chatFirebaseId:String,type:String) {
        try {
            // An empty chatFirebaseId selects the avatar upload, and any other value is sent as
            // the chat id.
            if(chatFirebaseId==""){
                uploadAvatar(token, f,type)
            } else {
                uploadChatImg(token,f,type,chatFirebaseId)
            }
        }catch (e:Exception){
            mContext!!.toast(e.localizedMessage ?: "load file error")
        }
    }

    private fun uploadChatImg(token: String, file: File,type:String, chatFirebaseId: String) {
        // Any type other than "png" is sent with the MIME subtype "jpeg", so the "jpg" extension
        // becomes image/jpeg.
        val ext = if (type == "png") "png" else "jpeg"
        val fileBody = file.asRequestBody("image/$ext".toMediaTypeOrNull())
        // The declared size is the length of the file on disk in bytes, converted to Int.
        val request = FileLoadRequest(
            fileBody.contentLength().toInt(),
            ext,
            "chat",
            chatFirebaseId
        )
        // The first call only asks the server for an upload URL in the "chat" category, and the
        // image itself is sent later by uploadImage.
        retrofitBeta.create(IFiles::class.java).generateUrl(token, request)
            .enqueue(object : Callback<UploadAnswer> {
                override fun onResponse(
                    call: Call<UploadAnswer>,
                    response: Response<UploadAnswer>
                ) {
                    Try {
                        // If the body, data or URL is missing, the view gets the response code
                        // with no file. For example, an error response with a null body reports
                        // onUpload(null, 401, null).
                        if (response.body()?.data?.URL != null) {
                            // encodeUtf8().utf8() round-trips the string, so the URL text passes
                            // through unchanged.
                            uploadImage(fileBody,response.body()!!.data.URL.encodeUtf8().utf8(),file)
                        } else {
                            filesView?.onUpload(null, response.code(), null)
                        }
                    }
                }

                override fun onFailure(call: Call<UploadAnswer>, t: Throwable) {
                    isInternetError(t, mContext)
                    // A network failure still reports code 200, so the view can tell it from
                    // success only by the null file.
                    Try { filesView?.onUpload(null, HttpURLConnection.HTTP_OK, null) }
                }
            })
    }

    /**
     * This mirrors uploadChatImg except that it uses the "avatar" category and an empty chat id.
     */
    private fun uploadAvatar(token: String, file: File,type:String) {
        val ext = if (type == "png") "png" else "jpeg"
        val fileBody = file.asRequestBody("image/$ext".toMediaTypeOrNull())
        val request = FileLoadRequest(
           fileBody.contentLength().toInt(),
            ext,
            "avatar",
            ""
        )
        retrofitBeta.create(IFiles::class.java).generateUrl(token, request)
            .enqueue(object : Callback<UploadAnswer> {
                override fun onResponse(
                    call: Call<UploadAnswer>,
                    response: Response<UploadAnswer>
                ) {
                    Try {
                        if (response.body()?.data?.URL != null) {
                            uploadImage(fileBody,response.body()!!.data.URL.encodeUtf8().utf8(),file)
                        } else {
                            filesView?.onUpload(null, response.code(), null)
                        }
                    }
                }

                override fun onFailure(call: Call<UploadAnswer>, t: Throwable) {
                    isInternetError(t, mContext)
                    Try { filesView?.onUpload(null, HttpURLConnection.HTTP_OK, null) }
                }
            })
    }

    /**
     * The local file is passed back to the view only when the upload succeeded.
     */
    fun uploadImage(media: RequestBody,url:String,file: File) {
       try {
           // The same file-backed body that was sized for the URL request is sent to the
           // server-supplied URL.
           IFiles.fileRetrofit.uploadImage(media,url).enqueue(object : Callback<Any> {
               override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                   // A 2xx response passes the local file, and any other code passes null, so a
                   // 403 gives onUpload(null, 403, null).
                   filesView?.onUpload(null, response.code(), file.takeIf { response.isSuccessful })
                   Log.e("uploadImage", "done")
               }

               override fun onFailure(call: Call<Any>, t: Throwable) {
                   filesView?.onUpload(null, HttpURLConnection.HTTP_OK, null)
                   Log.e("uploadImage", "fall")
               }
           })
       }catch (e:Exception){
           Log.e("uploadImage",e.toString())
       }
    }

    // Runs the action and ignores any exception it throws
    fun Try(action: () -> Unit) {
        // Callback bodies are wrapped in this so that an exception such as a failed !! unwrap does
        // not escape into Retrofit's callback.
        try {
            action()
        } catch (e: Exception) {
        }
    }

    private fun File?.toMultipartBody(): MultipartBody.Part? {
        return try {
            // A null receiver makes !! throw, and the catch turns that into a null result.
            val req: RequestBody = RequestBody.create("image/*".toMediaTypeOrNull(), this!!)
            // The part uses the form field name "file" and the file's own name as the filename.
            MultipartBody.Part.createFormData("file", this.name, req)
        } catch (e: Exception) {
            return null
        }
    }
}
