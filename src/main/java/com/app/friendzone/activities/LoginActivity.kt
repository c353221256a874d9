/*
 * Signs a user in and offers a password-reset dialog. signInClick shows mLoading and passes the
 * typed email and password to authPresenter, and the answer comes back through onLoggedUser. On
 * success, onLoggedUser saves the token and user id in Setting and opens HomeActivity as a new
 * task; on failure it shows a toast. forgotClick opens a dialog whose button sends the entered
 * email to userPresenter.changePassword, and the reply arrives in onChangePassword. Both
 * presenters take this activity as context and view, and both are told onDestroy when it ends.
 */
package com.app.friendzone.activities

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.toast
import com.app.friendzone.model.LoginUser
import com.app.friendzone.presenter.controllers.AuthPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.AuthView
import com.app.friendzone.view.UserView
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(R.layout.activity_login), AuthView, UserView {

    // Lazy, so each presenter is built on first use; onDestroy touches both, so a presenter never
    // used gets created there just to be torn down.
    private val authPresenter: AuthPresenterImpl by lazy { AuthPresenterImpl(this,this) }
    private val userPresenter: UserPresenterImpl by lazy { UserPresenterImpl(this,this) }

    override fun onDestroy() {
        super.onDestroy()
        authPresenter.onDestroy()
        userPresenter.onDestroy()
    }

    // A null response counts as a failed login; a missing token or id is stored as an empty
    // string.
    override fun onLoggedUser(loginResponse: LoginUser?) {
        if (loginResponse != null){

            val setting = Setting(this)
            setting.token = loginResponse.token ?: ""
            setting.userId = loginResponse.id ?: ""

            val intent = Intent(this, HomeActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the back stack, so pressing Back in HomeActivity
            // won't return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }else{
            toast(R.string.error_login)
        }
        // Runs on both branches, so the spinner shown in signInClick is hidden even when login
        // fails.
        mLoading.isVisible(false)
    }

    override fun onChangePassword(
        changed: Boolean,
        errorCode: Int?
    ) {
        // errorCode is ignored, so every failure shows the same message.
        if (!changed)
            toast(R.string.user_not_exists)
        else
            toast(R.string.send_instructions_password)
    }

    fun forgotClick(v: View){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_change_password)

        val emailChange =  dialog.findViewById<View>(R.id.emailChange) as EditText
        val changeButton = dialog.findViewById<View>(R.id.changeButton) as Button

        changeButton.setOnClickListener {
            userPresenter.changePassword(
                emailChange.text.toString()
            )
            // The dialog closes at once, before the presenter answers.
            dialog.dismiss()
        }

        dialog.show()

    }

    fun closeClick(v: View){
        finish()
    }

    fun signInClick(v: View){

        mLoading.visibility = View.VISIBLE
        authPresenter.loginUser(
            email.text.toString(),
            password.text.toString(),
            null
        )

    }

}
