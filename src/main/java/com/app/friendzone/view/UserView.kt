package com.app.friendzone.view

import com.app.friendzone.model.DataItem
import com.app.friendzone.model.User
import com.app.friendzone.model.beta.Answer
import com.app.friendzone.model.beta.Profile
import java.util.ArrayList

/**
 * Every callback has an empty default body, so a view overrides only what it handles. Overrides
 * inherit default arguments such as errorCode = null and may not declare their own.
 * onGetSentRequests and onGetReceivedRequests have no default for the list, so callers must always
 * pass it, even as null.
 */
interface UserView {


    /**
     * It will return respose to who is logged by token for both success and falier
     *
     */
    fun onMeLoaded(profile: Profile? = null, errorCode: Int? = null) {

    }

    /**
     * It will return respose is user details for both success and falier
     *
     */

    fun onUserLoaded(answer: Answer? = null, errorCode: Int? = null) {

    }

    /**
     * It will return respose is user is deleted both success and falier
     *
     */
    fun onDeleteUser(deleted: Boolean, errorCode: Int? = null) {

    }

    /**
     * It will return respose is user is blocked both success and falier
     *
     */
    fun onBlockedUser(success: Boolean, errorCode: Int? = null) {

    }

    /**
     * It will return respose to unblocked for both success and falier
     *
     */
    fun onUnblockedUser(success: Boolean, errorCode: Int? = null) {

    }


    /**
     * It will return respose to change Password for both success and falier
     *
     */
    fun onChangePassword(changed: Boolean, errorCode: Int? = null) {

    }

    /**
     * It will return respose to report user for both success and falier
     *
     */
    fun onReportedUser(success: Boolean, errorCode: Int? = null) {

    }

    /**
     * It will return respose to Get A friends for both success and falier
     *
     */
    fun onGetFriends(friendsResponse: ArrayList<User>? = null, errorCode: Int? = null) {

    }

    /**
     * It will return respose to Get A Sent sentRequests for both success and falier
     *
     */
    fun onGetSentRequests(sentResponse: List<DataItem>?, errorCode: Int? = null) {
    }

    /**
     * It will return respose to Get A ReceivedRequests for both success and falier
     *
     */
    fun onGetReceivedRequests(receivedResponse: List<DataItem>?, errorCode: Int? = null) {

    }


}
