/*
 * Builds the settings screen: wires each row to an action (legal page, sharing, contact email,
 * language, notifications, ad consent, account deletion) and shows a banner ad only for users
 * without a subscription. Preferences are read and written through the shared Setting object.
 * Account deletion is a round trip. showDeleteAlert disables the delete row and asks the presenter
 * to delete the user, and the presenter reports back through the UserView callback onDeleteUser,
 * which re-enables the row and then logs out, resets the app or shows an error.
 */
package com.app.friendzone.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.app.friendzone.R
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.WelcomeActivity
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.setLocale
import com.app.friendzone.extensions.toast
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.services.ConsentAdsPresenter
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.UserView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import io.intercom.android.sdk.Intercom

class SettingsFragment : Fragment(R.layout.settings_fragment), UserView {

    /**
     * Being lazy, the presenter and its ctx are created on first use, which must come after the
     * fragment is attached, since requireActivity throws otherwise.
     */
    val deletePresenter by lazy { UserPresenterImpl(ctx, this) }
    val ctx: FragmentActivity by lazy { requireActivity() }
    val setting by lazy { Setting(requireContext()) }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tells the presenter the view is gone, so it can stop delivering results to views that no
        // longer exist.
        deletePresenter.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Try {
            val versionText = requireView().findViewById<TextView>(R.id.textView2)
            versionText.text = "2.7.7"

            // For analytics
            SendAnalytics.screenAnalytics(ctx, "View_Settings")

            requireView().findViewById<TableRow>(R.id.termsTxt).setOnClickListener {
                goTermsAndPrivacy()
            }

            requireView().findViewById<TableRow>(R.id.shareTxt).setOnClickListener {
                shareApp()
            }

            requireView().findViewById<TableRow>(R.id.contactTxt).setOnClickListener {
                contactUs()
            }

            requireView().findViewById<TableRow>(R.id.deleteTxt).setOnClickListener {
                showDeleteAlert()
            }

            requireView().findViewById<TableRow>(R.id.langView).setOnClickListener {
                setLocale()
            }

            requireView().findViewById<TableRow>(R.id.notifVIew).setOnClickListener {
                switchNotificationMode()
            }

            requireView().findViewById<TableRow>(R.id.changeConsent).setOnClickListener {
                val consentPresenter = ConsentAdsPresenter(ctx)
                consentPresenter.getConsentForm()
            }

            // The switch starts from the stored preference. By the time the click listener runs,
            // the switch has already flipped itself, so its new checked state is what gets saved.
            requireView().findViewById<Switch>(R.id.switchNotif).isChecked = setting.notification
            requireView().findViewById<Switch>(R.id.switchNotif).setOnClickListener {
                setting.notification = requireView().findViewById<Switch>(R.id.switchNotif).isChecked
            }


            // Without a subscription, the consent row is shown and a banner ad is requested. With
            // one, only the consent row is hidden.
            val isPremium = setting.isHaveSubscription
            if (!isPremium) {
                requireView().findViewById<TableRow>(R.id.changeConsent).visibility = View.VISIBLE
                requireView().findViewById<AdView>(R.id.adViewSettings)
                    .loadAd(AdRequest.Builder().build())
            } else {
                requireView().findViewById<TableRow>(R.id.changeConsent).visibility = View.GONE
            }


        }
    }

    fun switchNotificationMode() {
        Try {
            // Tapping the row flips the stored flag and the switch together, so both move in the
            // same direction.
            setting.notification = !setting.notification
            requireView().findViewById<Switch>(R.id.switchNotif).isChecked =
                !requireView().findViewById<Switch>(R.id.switchNotif).isChecked
        }
    }

    fun setLocale() {
        Try {
            // items and langs are parallel arrays: the tapped index which selects both the label
            // shown and the code stored, so a new language must be added to both at the same
            // position.
            val items = arrayOf("English", "Italiano", "Français", "Español")
            val langs = arrayOf("", "it", "fr", "es")

            AlertDialog.Builder(ctx)
                .setTitle("Choose language")
                .setItems(items)
            { dialog, which ->

                if (setting.language != langs[which]) {
                    // Nothing happens when the current language is picked again. A new choice is
                    // saved, applied and then HomeActivity is restarted with the toSetting extra
                    // while this activity finishes, which rebuilds the screens.
                    setting.language = langs[which]
                    setLocale(ctx, langs[which])
                    dialog.dismiss()
                    ctx.startActivity(Intent(ctx, HomeActivity::class.java).apply {
                        putExtra("toSetting", true)
                    })
                    ctx.finish()
                }
            }
                .show()
        }

    }

    fun goTermsAndPrivacy() {
        Try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(Constants().URL_PRIVACY_POLICY)
            startActivity(intent)
        }
    }

    fun shareApp() {
        Try {
            // ACTION_SEND with type text/plain lets any text-sharing app receive the invitation
            // message followed by the app link.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    "${getString(R.string.im_using_friendzone)} ${Constants().URL_APP}"
                )
                type = "text/plain"
            }

            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)))
        }
    }

    fun contactUs() {
        Try {
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto: support@contact.example")
            }
            startActivity(
                Intent.createChooser(
                    emailIntent,
                    getString(R.string.send_feedback)
                )
            )
        }
    }

    fun showDeleteAlert() {
        Try {
            val builder = AlertDialog.Builder(ctx)
            builder.setMessage(getString(R.string.delete_account_msg))
                .setPositiveButton(R.string.yes) { dialogInterface, _ ->
                    requireView().findViewById<TableRow>(R.id.deleteTxt).isEnabled = false
                    // The delete row stays disabled while the request is pending, which blocks
                    // repeat taps. onDeleteUser turns it back on.
                    deletePresenter.deleteUser(setting.userId, setting.token)
                    dialogInterface.cancel()
                }
                .setNegativeButton(getString(R.string.no)) { dialogInterface, _ -> dialogInterface.cancel() }
                .show()
        }
    }

    override fun onDeleteUser(deleted: Boolean, errorCode: Int?) {
        Try {
            requireView().findViewById<TableRow>(R.id.deleteTxt).isEnabled = true

            // A missing code is treated as 200. For example, null becomes 200, whose text does not
            // start with "4", so the result is handled below. A code of 401 gives "401" and logs
            // the user out instead.
            val code = errorCode ?: 200

            // Any 4xx response logs the user out
            if (code.toString().startsWith("4")) {
                (requireActivity() as HomeActivity).logoutUser()
                return@Try
            }

            try {
                if (deleted) {
                    setting.clear()
                    // NEW_TASK with CLEAR_TASK empties the back stack, so after deletion Back
                    // cannot return to the signed-in screens.
                    ctx.startActivity(Intent(ctx, WelcomeActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    })
                    Intercom.client().logout()

                } else
                    toast(R.string.error_connection)

            } catch (e: Exception) {
                // If anything in the success or error handling throws, the stored settings are
                // still cleared.
                setting.clear()
            }
        }
    }

}
