/*
 * Models a user profile that Gson maps from JSON, with @SerializedName renaming some keys, and
 * that implements java.io.Serializable. Its methods derive display values from stored fields:
 * getArea passes the coordinates through getRegion to Geocoder for a region label, getAge returns
 * whole years since birthdate, and getLastSessionPeriodInDays returns days since the last session.
 */
package com.app.friendzone.model

import android.content.Context
import android.location.Geocoder
import com.app.friendzone.extensions.toFormatDate
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Calendar
import java.util.Locale

/**
 * The primary constructor sets only _id; every other property starts as null, false or, for
 * interestsData, an empty list.
 */
class User(_id: String) : Serializable {

    var _id: String? = _id

    /**
     * Read as seconds since the epoch by getLastSessionPeriodInDays, where null makes the result
     * 999.
     */
    var __last_sessionTimestamp: Long? = null

    var id: String? = null
    var token: String? = null
    var type: String? = null
    var email: String? = null
    var name: String? = null
    var device_id: String? = null
    var avatar: String? = null
    var city: String? = null
    var birthdate: String? = null
    var gender: String? = null
    var language: String? = null

    @SerializedName("user_info")
    var userInfo: String? = null

    var location: LocationResponse? = null
    var interests: ArrayList<String>? = null
    var interestsData: ArrayList<Interest> = ArrayList<Interest>()
    var friends: ArrayList<String>? = null

    @SerializedName("blocked_users")
    var blockedUsers: ArrayList<String>? = null
    var requests: RequestsFriend? = null

    /**
     * if user is blocked by friend
     */
    @SerializedName("blocked")
    var isBlocked = false

    /**
     * if user is selected. used for selected in lists
     */
    var isSelected = false

    /**
     * The user has a friendship request pending add by this user or the contrary (another scenarios not yet)
     * to other user (not me)
     */
    var pending_friendship_request = false
    /**
     * I MADE a pending friend request
     */
    var friendship_requested_by_match = false

    /**
     * Chains to the primary constructor for _id, then copies each argument;
     * pending_friendship_request, friendship_requested_by_match and __last_sessionTimestamp keep
     * their defaults.
     */
    constructor(
        id: String,
        _id: String,
        token: String,
        type: String,
        email: String,
        name: String,
        device_id: String,
        avatar: String,
        city: String,
        birthdate: String,
        gender: String,
        language: String,
        userInfo: String,
        location: LocationResponse,
        interests: ArrayList<String>,
        interestsData: ArrayList<Interest>,
        friends: ArrayList<String>,
        blockedUsers: ArrayList<String>,
        requests: RequestsFriend,
        blocked: Boolean,
        selected: Boolean
    ) : this(_id) {
        this.id = id
        this.token = token
        this.type = type
        this.email = email
        this.name = name
        this.device_id = device_id
        this.avatar = avatar
        this.city = city
        this.birthdate = birthdate
        this.gender = gender
        this.language = language
        this.userInfo = userInfo
        this.location = location
        this.interests = interests
        this.interestsData = interestsData
        this.friends = friends
        this.blockedUsers = blockedUsers
        this.requests = requests
        this.isBlocked = blocked
        this.isSelected = selected
    }

    /**
     * Takes the first address for the default locale: subAdminArea with the country in
     * parentheses, else the country alone; a null or empty list throws inside the try, giving
     * null.
     */
    private fun getRegion(context: Context, lat: Double, lng: Double): String? {
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            val addresses = geocoder.getFromLocation(lat, lng, 1)
            val address = addresses!![0]
            if (address.subAdminArea != null)  return address.subAdminArea + " (" + address.countryName + ")"
            else return address.countryName
        } catch (e: java.lang.Exception) {
            // region lookup is best effort
        }
        return null
    }

    fun getArea(context: Context): String? {
        var result: String? = null
        try {
            // coordinates are stored as [longitude, latitude]
            result =
                getRegion(
                    context,
                    location!!.coordinates!![1].toDouble(),
                    location!!.coordinates!![0].toDouble()
                )

        } catch (e: java.lang.Exception) {
            // missing or malformed coordinates yield null
        }
        return result
    }

    /**
     * Subtracts a year while today's month and day come before the birthday's. Born on 19 July
     * 1990, checked on 29 May 2024: 34 - 1 = 33.
     */
    fun getAge(format: String): String {
        val dob = Calendar.getInstance()
        val today = Calendar.getInstance()
        // birthdate must be non-null: the !! throws a NullPointerException that nothing here
        // catches.
        dob.time = birthdate!!.toFormatDate(format)
        var age = today[Calendar.YEAR] - dob[Calendar.YEAR]
        // Encodes month and day as month*100+day, with Calendar months counted from 0: 29 May
        // gives 4*100+29 = 429, 19 July gives 6*100+19 = 619, and 429 < 619 means the birthday has
        // not come yet this year.
        if (today[Calendar.MONTH] * 100 + today[Calendar.DAY_OF_MONTH] < dob[Calendar.MONTH] * 100 + dob[Calendar.DAY_OF_MONTH]) {
            age--
        }
        return age.toString()
    }

    fun getLastSessionPeriodInDays(): Int {
        if (this.__last_sessionTimestamp == null)
            return 999
        val currentDate = Calendar.getInstance()
        // Current time in whole seconds, the unit the division below assumes for
        // __last_sessionTimestamp.
        val timestamp = currentDate.time.time / 1000
        // Long division by 86400 seconds per day truncates: a gap of 200000 seconds gives 2, and a
        // future timestamp gives zero or a negative count.
        return ((timestamp - __last_sessionTimestamp!!) / 86400).toInt() // dias
    }
}
