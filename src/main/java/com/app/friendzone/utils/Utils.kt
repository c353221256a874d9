package com.app.friendzone.utils

import java.util.Calendar
import java.util.Date
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Utils {

    fun getAge(date : Date) : String{
        val dob = Calendar.getInstance()
        val today = Calendar.getInstance()
        dob.time = date

        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)

        // The year difference drops by one until this year's birthday (month and day) is reached.
        // For example, a birthday on 19 July with today on 10 April counts one year less.
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH)) {
            age--
        }
        return age.toString()
    }


    /**
     * Great-circle distance in km on a 6371 km sphere. The elevation difference is added directly,
     * so el1 and el2 must be in km.
     */
    fun getDistance(lat1: Double, lat2: Double, lon1: Double, lon2: Double, el1: Double, el2: Double): Double {

        val R = 6371 // Radius of the earth in km
        val latDistance = Math.toRadians(lat2 - lat1)
        val lonDistance = Math.toRadians(lon2 - lon1)
        val a = sin(latDistance / 2) * sin(latDistance / 2) + (cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2))
                * sin(lonDistance / 2) * sin(lonDistance / 2))
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val distance = R * c
        val height = el1 - el2
        return Math.sqrt(distance.pow(2.0) + height.pow(2.0))

    }

}
