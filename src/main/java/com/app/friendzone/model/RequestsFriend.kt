/*
 * A Gson-mapped, Serializable pair of nullable User lists, split into sent and received friend
 * requests.
 */
package com.app.friendzone.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RequestsFriend(
        @SerializedName("sent") var sent: ArrayList<User>?,
        @SerializedName("received") var received: ArrayList<User>?
)  : Serializable
