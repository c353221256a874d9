/*
 * A Gson-mapped chat record that is open for subclassing and Serializable. The members and user
 * list default to empty lists. userName and userId have no SerializedName, so Gson matches them by
 * their Kotlin field names.
 */
package com.app.friendzone.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class MyChats(
        @SerializedName("id") var id: String?,
        @SerializedName("firebase_id") var firebaseId: String?,
        @SerializedName("members") var members: ArrayList<String> = ArrayList(),
        @SerializedName("info") var info: String?,
        @SerializedName("user_list") var userList: ArrayList<User> = ArrayList(),
        @SerializedName("image") var image: String?,
        var userName: String?,
        var userId: String?,
        @SerializedName("is_group") var isGroup: Boolean
) : Serializable
