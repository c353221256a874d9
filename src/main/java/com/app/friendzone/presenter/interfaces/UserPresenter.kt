/*
 * Declares the user operations a presenter exposes: reading the current user, another user,
 * friends and pending requests both ways; changing password, avatar, device id and location; and
 * deleting, blocking, unblocking and reporting users. All take the session token except
 * changePassword, which takes only an email.
 */
package com.app.friendzone.presenter.interfaces

interface UserPresenter {
    fun getMe(token: String?)
    fun getUser(token: String?, user_id: String?)
    fun getFriends(token: String?)
    fun getSentRequests(token: String?)
    fun getReceivedRequests(token: String?)
    fun changePassword(email: String?)
    fun updateAvatar(token: String?, avatar: String?)
    fun updateDeviceId(token: String?, device_id: String?)
    fun setLocation(token: String, latitude: Double, longitude: Double, cityName: String?)
    fun deleteUser(id: String?, token: String?)
    fun blockUser(token: String?, user_id: String?)
    fun unblockUser(token: String?, user_id: String?)
    fun reportUser(token: String?, user_id: String?, comment: String?)
    fun onDestroy()
}
