/*
 * Declares the account operations a presenter offers: sign-up, log-in and profile update, plus an
 * onDestroy teardown hook.
 */
package com.app.friendzone.presenter.interfaces

interface AuthPresenter {
    fun createUser(email: String?, password: String?, facebook_id: String?, mailing: Boolean?)
    fun loginUser(email: String?, password: String?, facebook_id: String?)
    fun updateUser(token: String?, name: String?, birthdate: String?, city: String?, gender: String?, language: String?, user_info: String?)
    fun onDestroy()
}
