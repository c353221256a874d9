package com.app.friendzone.view

import com.app.friendzone.model.CreateUser
import com.app.friendzone.model.LoginUser

/**
 * Every callback has an empty body, so a view overrides only those it needs; overrides inherit
 * these defaults.
 */
interface AuthView {

    /**
     * When user creation finishes, either the created user or the error is passed
     *
     */
    fun onCreatedUser(createUser: CreateUser? = null, error: String = "") {

    }


    /**
     * When user update finishes, tells whether the user got updated
     *
     */

    fun onUpdatedUser(updated: Boolean = true) {

    }

    /**
     * When user login finishes, the login response is passed, or null on failure
     *
     */

    fun onLoggedUser(loginResponse: LoginUser? = null) {

    }

}
