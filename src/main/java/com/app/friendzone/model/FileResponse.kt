/*
 * A Gson-mapped, Serializable response holding a nullable ETag and a nullable object URL.
 */
package com.app.friendzone.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FileResponse(@SerializedName("ETag") var mTag: String?,@SerializedName("ObjectURL") var mUrl: String?) : Serializable
