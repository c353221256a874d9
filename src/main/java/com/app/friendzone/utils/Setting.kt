/*
 * Keeps app state in the "Friendzone" shared preferences file, and each setting is a typed
 * property whose getter reads and whose setter writes through small helpers. Each access reopens
 * the preferences. Writes use apply, so they reach disk later, but reads in the same process see
 * them at once. Lists and objects are stored as Gson JSON: interests and categories as string
 * sets, and the profile and filter as single strings. clear wipes every key except the two cached
 * sets and the update flag, which it writes back afterwards.
 */
package com.app.friendzone.utils

import android.content.Context
import android.content.SharedPreferences
import com.app.friendzone.model.Interest
import com.app.friendzone.model.Interst
import com.app.friendzone.model.beta.FilterAgeAndLocation
import com.app.friendzone.model.beta.Profile
import com.google.gson.Gson

class Setting (val context: Context){

    /**
     * False until something sets it.
     */
    var isGeoMessageShowed: Boolean
        get() = getBoolean("is_geolocation_message_show",false)
        set(value) = setBoolean("is_geolocation_message_show",value)



    fun saveInterests(interests: List<Interst>) {
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        val edit = prefs.edit()
        // Because the JSON is stored as a set, duplicate entries are kept only once and the list
        // order is not preserved.
        edit.putStringSet("cache", interests.map { Gson().toJson(it) }.toSet()).apply()
    }



    fun loadInterests(): List<Interst> {
        val  preferences = context.getSharedPreferences("Friendzone", 0)
        // Gives an empty list when nothing is cached; otherwise each JSON string is parsed back in
        // set order, which may differ from the order they were saved in.
        return preferences.getStringSet("cache",emptySet<String>())!!.map { Gson().fromJson(it, Interst::class.java) }
    }

    fun saveCategories(categories: List<Interest>) {
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        val edit = prefs.edit()
        // Same set-based storage as interests, under a separate key.
        edit.putStringSet("cache_cat", categories.map { Gson().toJson(it) }.toSet()).apply()
    }


    fun loadCategories(): List<Interest> {
        val  preferences = context.getSharedPreferences("Friendzone", 0)
        return preferences.getStringSet("cache_cat",emptySet<String>())!!.map { Gson().fromJson(it, Interest::class.java) }
    }



    fun getString(name:String):String{
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        // A missing key returns an empty string; the non-null default is what lets the !! hold.
        return prefs.getString(name,"")!!
    }

    fun getString(name:String,default:String):String{
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        return prefs.getString(name,default)!!
    }



    private fun getBoolean(name:String,default:Boolean):Boolean{
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        return prefs.getBoolean(name, default)
    }


    private fun setBoolean(name:String, value:Boolean){
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        val edit = prefs.edit()
        edit.putBoolean(name, value)
        edit.apply()
    }


    fun getInt(name:String):Int{
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        return prefs.getInt(name,0)
    }


    fun setInt(name:String,value: Int){
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        val edit = prefs.edit()
        edit.putInt(name,value)
        edit.apply()
    }

    fun setString(name:String,value:String){
        val  prefs = context.getSharedPreferences("Friendzone", 0)
        val edit = prefs.edit()
        edit.putString(name,value)
        edit.apply()
    }

    /**
     * Reads the two cached sets and the update flag before the wipe so they survive it.
     */
    fun clear(){


        var  prefs = context.getSharedPreferences("Friendzone", 0)

        val update = isUpdate
        val categories = prefs.getStringSet("cache_cat",emptySet<String>())
        val interests = prefs.getStringSet("cache",emptySet<String>())


        // The wipe and the restore below are two separate apply calls, so the wipe is queued first
        // and the saved sets are written back after it.
        prefs.edit().clear().apply()

        prefs = context.getSharedPreferences("Friendzone", 0)
        val edit = prefs.edit()
        edit.putStringSet("cache_cat",categories)
        edit.putStringSet("cache",interests)
        edit.apply()

        // Written back through its own setter, which makes a third, separate edit.
        isUpdate = update
    }

    var token:String
        get() = getString("token")
        set(value) = setString("token",value)

    var language:String
        get() = getString("language")
        set(value) = setString("language",value)

    var email:String
        get() = getString("email")
        set(value) = setString("email",value)

    var isUpdate:Boolean
        get() = getBoolean("isUpdated",false)
        set(value) = setBoolean("isUpdated",value)

    var name:String
        get() = getString("name")
        set(value) = setString("name",value)

    var city:String
        get() = getString("city")
        set(value) = setString("city",value)

    var avatar:String
        get() = getString("avatar")
        set(value) = setString("avatar",value)

    /**
     * Defaults to the literal text "null", not an empty string.
     */
    var deviceId:String
        get() = getString("deviceId","null")
        set(value) = setString("deviceId",value)

    var userId:String
        get() = getString("userId")
        set(value) = setString("userId",value)

    var interests:String
        get() = getString("interests")
        set(value) = setString("interests",value)

    /**
     * Coordinates are stored as text, and a missing value reads as "0.0".
     */
    var latitude:String
        get() = getString("latitude","0.0")
        set(value) = setString("latitude",value)

    var longitude:String
        get() = getString("longitude","0.0")
        set(value) = setString("longitude",value)

    /**
     * Defaults to true, unlike the other flags here.
     */
    var notification:Boolean
        get() = getBoolean("notification",true)
        set(value) = setBoolean("notification",value)

    var isLogin:Boolean
        get() = getBoolean("is_login",false)
        set(value) = setBoolean("is_login",value)

    var unreadNotifications:Int
        get() = getInt("unreadNotifications")
        set(value) = setInt("unreadNotifications",value)

    /**
     * A missing key parses "{}", so an absent profile gives a Profile built from an empty object
     * rather than null.
     */
    var profile:Profile
        get() = Gson().fromJson(prefs.getString("profileJson","{}"),Profile::class.java)!!
        set(value) = prefs.edit().putString("profileJson",Gson().toJson(value)).apply()

    /**
     * Drops the first and last characters, then splits on commas: "[a,b]" becomes "a,b" and then
     * ["a", "b"]. Spaces after the commas are kept, so "[a, b]" gives "a" and " b".
     */
    val myInterests:ArrayList<String>
        get() = ArrayList(interests.substring(1,interests.length-1).split(","))

    /**
     * Reads as "0" until a date string is saved.
     */
    var dateLastInterestsUpdate:String
        get() = getString("last_interests_update","0")
        set(value) = setString("last_interests_update",value)

    var isMustLogout:Boolean
        get() = getBoolean("is_must_logout",false)
        set(value) = setBoolean("is_must_logout",value)

    var fromUnfriend:Boolean
        get() = getBoolean("from_unfriend",false)
        set(value) = setBoolean("from_unfriend",value)

    var isHaveSubscription:Boolean
            get() = getBoolean("is_have_subscription",false)
        set(value) = setBoolean("is_have_subscription",value)

    /**
     * The elvis operator covers a null parse result, such as one from a stored empty string; a
     * missing key parses "{}" into an object instead.
     */
    var filterAgeAndLocation: FilterAgeAndLocation
        get() = Gson().fromJson(getString("filterAgeAndLocation","{}"),FilterAgeAndLocation::class.java) ?: FilterAgeAndLocation()
        set(value) = setString("filterAgeAndLocation",Gson().toJson(value))

    var firstTimeApp:Boolean
        get() = getBoolean("first_time_app",false)
        set(value) = setBoolean("first_time_app",value)


    /**
     * Reopened on each access; only profile uses it directly, instead of the string helpers.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("Friendzone", 0)!!


}
