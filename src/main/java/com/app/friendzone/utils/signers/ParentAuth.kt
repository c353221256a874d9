/*
 * Holds the account fields that each provider fills and drives the steps after sign-in. When
 * onLoggedUser gets null, it creates the user. A successful creation registers the email with
 * Intercom, sets isCreated and logs in again. That second login sends the name through updateUser,
 * and onUpdatedUser opens the tutorial. A returning user's login skips creation and opens
 * HomeActivity directly.
 */
package com.app.friendzone.utils.signers

import android.app.Activity
import android.content.Intent
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.Tutorial1Activity
import com.app.friendzone.model.CreateUser
import com.app.friendzone.model.LoginUser
import com.app.friendzone.presenter.controllers.AuthPresenterImpl
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.AuthView
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

open class ParentAuth(val ctx: Activity) : AuthView {
    val setting: Setting by lazy { Setting(ctx) }
    val authPresenter: AuthPresenterImpl by lazy { AuthPresenterImpl(ctx, this) }
    /**
     * Set only after this session creates the account; onLoggedUser uses it to choose between the
     * update path and the home screen.
     */
    private var isCreated = false

    var email: String? = null
    var name: String? = null
    var avatar: String? = null
    var serviceId: String? = null


    override fun onCreatedUser(createUser: CreateUser?, error: String) {
        if (createUser != null) {
            val registration = Registration().withEmail(email!!)
            Intercom.client().registerIdentifiedUser(registration)

            isCreated = true

            authPresenter.loginUser(email, null, serviceId)

        }
    }


    override fun onUpdatedUser(updated: Boolean) {
        val intent = Intent(ctx, Tutorial1Activity::class.java)
        // Clearing the task means back navigation cannot return to the sign-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("name", name)
        ctx.startActivity(intent)
        ctx.finish()
    }

    override fun onLoggedUser(loginResponse: LoginUser?) {

        if (loginResponse != null) {
            // A missing token, id, email or avatar is stored as an empty string rather than null.
            setting.token = loginResponse.token ?: ""
            setting.userId = loginResponse.id ?: ""
            setting.email = email ?: ""
            setting.avatar = avatar ?: ""

            if (isCreated) {
                authPresenter.updateUser(setting.token, name, "", "", "", "", "")
            } else {
                val intent = Intent(ctx, HomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                ctx.finish()
            }

        } else {
            authPresenter.createUser(email, null, serviceId, false)
        }


    }


}
