/*
 * Declares loading interest categories, saving the user's chosen interest ids, and fetching
 * suggestions either paged or filtered by coordinates and an age range.
 */
package com.app.friendzone.presenter.interfaces

interface InterestsPresenter {
    fun getCacheInterests()
    fun setMyInterests(token: String?, interests: List<Int>)
    fun getSuggestions(token: String?, limit: Int?, offset: Int?, force_calculate: Boolean?)
    fun getFilteredSuggestions(token: String?, latitude: Double, longitude: Double, minAge: Int, maxAge: Int)
    fun onDestroy()
}
