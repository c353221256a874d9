/*
 * A Gson-mapped, Serializable holder of a nullable coordinates list, kept as strings.
 */
package com.app.friendzone.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class LocationResponse(    @SerializedName("coordinates") var coordinates: ArrayList<String>?
) : Serializable
