/*
 * Holds a Gson-mapped user profile for suggestions and derives display strings from it: an age
 * from the birthdate, a distance label, a region name through the platform Geocoder, and a
 * month-and-year label from the creation timestamp. Two getInterests overloads resolve the stored
 * interest ids against a cached interest list, and each stores its result in sortedInterests. That
 * field is @Transient, so it is left out of serialization. getArea passes coordinates to
 * getRegion, and both swallow failures and return null.
 */
package com.app.friendzone.model

import android.content.Context
import android.location.Geocoder
import com.app.friendzone.R
import com.app.friendzone.extensions.toFormatDate
import com.app.friendzone.model.beta.Location
import com.app.friendzone.utils.Setting
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

open class Suggestion(@SerializedName("birthdate") val birthdate: String = "",
                 @SerializedName("distance") val distance: Double = 0.toDouble(),
                 @SerializedName("city") val city: String = "",
                 @SerializedName("language") val language: String = "",
                 @SerializedName("avatar") val avatar: String = "",
                 @SerializedName("common_interests") val commonInterests: Int = 0,
                 @SerializedName("__created_atTimestamp") val createdUnixTime: Long = 0,
                 @SerializedName("name") val name: String = "",
                 @SerializedName("location") val location: Location? = null,
                 @SerializedName("_id") val id: String = "",
                 @SerializedName("interests") val interests: List<Int>? = emptyList(),
                 @SerializedName("__last_sessionTimestamp") val lastSessionTimestamp: Int = 0) : Serializable {
    @Transient
    var sortedInterests: List<Interest>? = null

    val startTime: String by lazy {
        // createdUnixTime is treated as seconds and multiplied by 1000 for Date's millisecond
        // constructor. Because of lazy, the label is formatted once, with the default locale, on
        // first access.
        SimpleDateFormat("MMM yyyy").format(Date(createdUnixTime*1000))
    }

    fun getAge(format: String): String {
        val date = Calendar.getInstance()
        val now = Calendar.getInstance()
        date.time = birthdate.toFormatDate(format)
        var age = now[Calendar.YEAR] - date[Calendar.YEAR]
        // Subtracts one year if this year's birthday has not yet come. month*100+day gives an
        // ordering key with zero-based months: a June 10 birthday gives 510 and March 3 today
        // gives 203, so 203 < 510 and the age drops by one.
        if (now[Calendar.MONTH] * 100 + now[Calendar.DAY_OF_MONTH] < date[Calendar.MONTH] * 100 + date[Calendar.DAY_OF_MONTH]) age--
        return age.toString()
    }

    fun getDistanceInKm(context: Context): String {
        // An exact zero distance shows a hidden-location label instead of the nearby text.
        if(distance==0.0) return "Hide location"
        // Values below 0.5 show the localized nearby string. Otherwise the raw double is printed,
        // so 3.2 gives "3.2 km".
        return if (distance < 0.5) context.getString(R.string.nearby) else ("$distance km")
    }

    private fun getRegion(context: Context, lat: Double, lon: Double): String? {
        var region: String? = null
        try {
            // Asks for at most one address. An empty result makes addresses[0] throw, and the
            // catch turns that into a null return.
            var addresses = Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)
            if (addresses[0].subAdminArea != null) {
                // With a sub-admin area the result reads "Area (Country)"; otherwise it is only
                // the country name.
                region = addresses[0].subAdminArea + " (" + addresses[0].countryName + ")"
            }else{
                region= addresses[0].countryName
            }
        } catch (e: Exception) {
            return region
        }
        return region
    }

    fun getArea(context: Context): String? {
        var area: String? = null
        try {
            // The coordinates are read with longitude at index 0 and latitude at index 1. A null
            // location, a short list or an unparsable string throws, is caught, and leaves area
            // null.
            val locCoordinates = location!!.coordinates
            val lat = locCoordinates[1].toDouble()
            val lon = locCoordinates[0].toDouble()
            area = getRegion(context, lat, lon)
        } catch (e: Exception) {
        }
        return area
    }

    fun getInterests(interestsCache: List<Interst>): List<Interest> {

        // Keeps the order of this profile's interest ids and drops ids that are missing from the
        // cache. Duplicate ids produce duplicate entries, and category_id fills three Interest
        // fields.
        var result = (interests?:emptyList())
                .mapNotNull { interestId ->
                    interestsCache.firstOrNull {
                        it.id == interestId.toString()
                    }
                }
                .map { interest ->
                    Interest(
                            interest.id,
                            interest.name,
                            interest.category_id.toString(),
                            interest.category_id.toString(),
                            interest.category_id.toString(),
                            interest.icon,
                            false)
                }
        // Caches the mapped list so that later reads of sortedInterests see it.
        sortedInterests = result
        return result
    }

    fun getInterests(setting: Setting): List<Interest> {
        val interestsCache = setting.loadInterests()
        // Unlike the list overload, this keeps the cache's order, and each cache entry appears at
        // most once even if an id repeats.
        val interests = interestsCache.filter { interest ->
            (this.interests?:emptyList()).any { interest.id == it.toString() }
        }.map { interest ->
            Interest(
                    interest.id,
                    interest.name,
                    interest.category_id.toString(),
                    interest.category_id.toString(),
                    interest.category_id.toString(),
                    interest.icon,
                    false)
        }
        this.sortedInterests = interests
        return interests
    }
}
