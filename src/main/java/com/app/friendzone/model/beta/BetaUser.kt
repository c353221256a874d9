/*
 * Holds a user record read through Gson's SerializedName mapping and derives display values from
 * it. getArea reads the stored coordinates and passes them to getRegion, which asks the Android
 * Geocoder for a region name; any failure along that path yields null. getAge and
 * getLastSessionPeriodInDays compute from the current system clock. getInterests matches the
 * user's interest ids against the list loaded by Setting.
 */
package com.app.friendzone.model.beta

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.app.friendzone.extensions.toFormatDate
import com.app.friendzone.model.Interest
import com.app.friendzone.utils.Setting
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Locale

data class BetaUser(
        @SerializedName("last_session") val lastSession: String,
        val gender: String,
        @SerializedName("user_info") val userInfo: String,
        val name: String,
        val language: String,
        val location: Location,
        @SerializedName("_id") val id: String,
        val avatar: String = "",
        val interests: List<Int>,
        val birthdate: String,
        @SerializedName("__last_sessionTimestamp") val lastSessionTimestamp: Long,
        @SerializedName("sent_friendship_request") val isSentRequest: Boolean = false,
        @SerializedName("received_friendship_request") val isReceivedRequest: Boolean = false,
        @SerializedName("is_friend") val isFriend: Boolean = false
) {
    /**
     * Uses only the first Geocoder match. It yields the sub-admin area with the country in
     * parentheses, or the country name alone. An empty result list throws on [0] and returns null.
     */
    private fun getRegion(context: Context, latitude: Double, longitude: Double): String? {
        return try {
            val address: Address? = Geocoder(context, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1)[0]

            if (address!!.subAdminArea != null)
                "${address.subAdminArea} (${address.countryName})"
            else
                address.countryName
        } catch (e: Exception) {
            null
        }
    }

    fun getArea(context: Context): String? {
        return try {
            val coordinates: List<Double> = location.coordinates
            // Index 0 is passed as longitude and index 1 as latitude. A list with fewer than two
            // entries throws and returns null.
            getRegion(context, coordinates[1], coordinates[0])
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A birthday later in the year than today takes one off the year difference: year gap 24,
     * today 10 April, birthday 19 July, gives 23.
     */
    fun getAge(format: String): String {
        val today = Calendar.getInstance()
        val dob = Calendar.getInstance()

        dob.time = birthdate.toFormatDate(format)
        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)

        // Month times 100 plus day orders dates within a year, since a day never reaches 100. A
        // birthday that falls today keeps the full year difference.
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH)) {
            age--
        }
        return age.toString()
    }

    fun getLastSessionPeriodInDays(): Int {
        // A zero timestamp is read as no session and returns 999.
        return if (lastSessionTimestamp == 0L)
            999
        else {
            // Integer division truncates, so 90000 seconds elapsed gives 1 day.
            val calendar: Calendar = Calendar.getInstance()
            //Get current time and divide by 1000 to obtain timestamp in seconds instead of millis and then
            // go back in past (current timestamp minus lastSession) and divide by seconds in one day (24 hours)
            ((calendar.time.time / 1000) - lastSessionTimestamp).div(3600 * 24).toInt()
        }
    }

    fun getInterests(ctx: Context): List<Interest> {
        // Results follow the order of the loaded list. Duplicate user ids add nothing.
        val interests = Setting(ctx).loadInterests().filter { interest ->
            this.interests.any { interestId -> interest.id == interestId.toString() }
        }.map {
            // The category id string fills three argument slots, and the final flag is false.
            Interest(it.id, it.name, it.category_id.toString(), it.category_id.toString(), it.category_id.toString(), it.icon, false)
        }
        return interests
    }
}
