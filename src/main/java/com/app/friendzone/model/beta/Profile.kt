/*
 * Holds a user profile read through Gson, with the user_info JSON key mapped to userInfo, and
 * resolves its numeric interest ids against the interests saved in local settings.
 */
package com.app.friendzone.model.beta

import android.content.Context
import com.app.friendzone.model.Interest
import com.app.friendzone.utils.Setting
import com.google.gson.annotations.SerializedName

data class Profile(
    var birthdate: String = "",
    var gender: String = "",
    var city: String = "",
    var language: String = "",
    var avatar: String = "",
    var friends: List<String>?,
    var facebookId: String = "",
    @SerializedName("user_info")
    var userInfo: String = "",
    var name: String = "",
    var location: Location,
    var _id: String = "",
    var interests: List<Int>?,
    var email: String = ""
){
    // Maps this profile's interest ids to the interests saved in the local settings
    fun getInterests(ctx: Context):List<com.app.friendzone.model.Interest>{
        // Ids are compared as strings, so each saved interest id must equal the decimal text of an
        // Int here; a null list matches nothing.
        val matchingInterests = Setting(ctx).loadInterests().filter { it.id in (interests?:listOf()).map{ it.toString() }}
        return matchingInterests.map {
            Interest(
                it.id,it.name,it.category_id.toString(),
                it.category_id.toString(),
                it.category_id.toString(),
                it.icon,false)
        }

    }
}
