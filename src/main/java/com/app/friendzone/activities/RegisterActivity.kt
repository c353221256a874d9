/*
 * Collects an email, a password with its confirmation and two checkbox states, checks them
 * locally, and only then asks AuthPresenterImpl to create the account. The presenter reports back
 * through the AuthView callback onCreatedUser. On success that callback stores the returned id and
 * token in Setting and opens Tutorial1Activity; otherwise it shows the error. The register button
 * is disabled while a request is pending, and every handler runs inside Try, so any exception
 * closes the screen.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R
import com.app.friendzone.extensions.toast
import com.app.friendzone.model.CreateUser
import com.app.friendzone.presenter.controllers.AuthPresenterImpl
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.utils.bannedEmailDomens
import com.app.friendzone.view.AuthView
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : AppCompatActivity(), AuthView {

    // Created on first access, so Setting is only built once the activity exists as a context.
    private val setting by lazy { Setting(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Интеграция ссылки "Terms and Conditions"
        Try {
        findViewById<MontserratRegularTextView>(R.id.termsText).apply {
            text = Html.fromHtml(getString(R.string.terms_and_conditions), 0)
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Первоначальное состояние кнопки согласия с условиями использования
        termsButton.isSelected = false
        }
    }

    // Результат создания пользователя
    override fun onCreatedUser(createUser: CreateUser?, error: String) {
        Try {
        // Re-enabled on both outcomes, undoing the disable done just before the presenter call.
        registerButton.isEnabled = true
        createUser?.let {
            // A missing id or token is saved as an empty string rather than null.
            setting.userId = it.id ?: ""
            setting.token = it.token ?: ""

            val intent = Intent(this, Tutorial1Activity::class.java)
            // Clearing the task removes this screen and any earlier ones from the back stack, so
            // Back from the tutorial cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

            // Регистрация в Intercom
            Intercom.client().registerIdentifiedUser(Registration.create().withEmail(email.text.toString()))
        } ?: run {
            SendAnalytics.screenAnalytics(this, "Register_RegistrationError")
            toast(error)
        }
        }
    }

    // Обработчик нажатия на кнопку создания аккаунта
    fun toSignUpClick(v: View) = Try {
        val email = email.text.toString()
        val password = password.text.toString()


        // Checks run top to bottom and stop at the first failure, so only one error is shown per
        // tap; for example, an empty email hides any password mismatch.
        when {
            email.isEmpty() -> {
                this.email.error = getString(R.string.fill_email)
            }
            // This is a substring match, so an entry also rejects any address that merely contains
            // it anywhere.
            bannedEmailDomens.any { email.contains(it) } -> {
                this.email.setError(getString(R.string.blocked_email), null)
            }
            password.isEmpty() -> {
                this.password.error = getString(R.string.fill_password)
            }
            confirmPassword.text!!.isEmpty() -> {
                this.confirmPassword.error = getString(R.string.fill_password)
            }
            password != confirmPassword.text.toString() -> {
                this.confirmPassword.error = getString(R.string.error_passwords)
            }
            !termsButton.isSelected -> { // Проверка согласия
                toast(R.string.error_terms_and_conditions)
            }
            else -> {
                registerButton.isEnabled = false
                // newButton's selection state is passed as the last argument, and the result
                // arrives later via onCreatedUser.
                AuthPresenterImpl(this, this).createUser(email, password, null, newButton.isSelected)
            }
        }
    }

    // Обработчик нажатия на кнопку назад
    fun toBackClick(v: View) {
        finish()
    }

    // Обработчик нажатия на флажок новостей
    fun newsClick(v: View) = Try {
        v.isSelected = !v.isSelected
        v.setBackgroundResource(if (v.isSelected) R.drawable.check_on else R.drawable.check_off)
    }

    // Обработчик нажатия на кнопку подтверждения согласия с условиями использования
    fun termsClick(terms: View) = Try {
        termsButton.isSelected = !termsButton.isSelected
        // The selected state lives on termsButton, which toSignUpClick checks, while the drawable
        // is swapped on the tapped view.
        terms.setBackgroundResource(if (termsButton.isSelected) R.drawable.check_on else R.drawable.check_off)
    }

    // Общая функция для oбработки исключений: при ошибке экран закрывается
    private fun Try(action: () -> Unit){
        try {
            action.invoke()
        } catch (e: Exception) {
            finish()
        }
    }
}
