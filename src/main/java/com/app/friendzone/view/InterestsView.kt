/*
 * Callbacks that deliver cached and fetched interest data and suggestions; all methods default to
 * empty bodies, so an implementer overrides only those it uses.
 */
package com.app.friendzone.view

import com.app.friendzone.model.Interest
import com.app.friendzone.model.Interst
import com.app.friendzone.model.Suggestion
import java.util.ArrayList

interface InterestsView {

    /**
     * It will return the cached interests and categories
     *
     */

    fun onCacheLoaded(result: List<Interst>?, categories: List<Interest>?) {

    }

    fun onGetInterests(objResponse: ArrayList<Interest>?, errorCode: Int? = null) {

    }

    fun onMyInterestsUpdated(isSuccess: Boolean, errorCode: Int? = null) {

    }


    fun onGetSubInterests(objResponse: ArrayList<Interest>?, errorCode: Int? = null) {

    }


    /**
     * Both try_reload and errorCode have defaults, so a caller may pass only the list.
     */
    fun onGetSuggestions(objResponse: ArrayList<Suggestion>?, try_reload: Boolean = false, errorCode: Int? = null) {

    }


}
