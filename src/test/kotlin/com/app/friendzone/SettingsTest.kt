/*
 * Robolectric tests that drive the app's screens against the Store-backed API server, which
 * Host.boot starts before each test. They cover the settings rows, language, notifications,
 * logout, forced logout, account deletion, ad removal, banners, the interstitial, consent, the
 * filter's rewarded ad and the offline reminder. Most tests start from home(), which signs in a
 * fresh account and walks from the splash screen to HomeActivity, then act through the drawer with
 * open() or settings(). started() reads back the launches they cause. State outlives each test in
 * Store, the preferences read through Setting, BillingClient.testPurchases and the app locale, so
 * tearDown clears the purchases and restores the US locale.
 */
package com.app.friendzone

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TableRow
import android.widget.TextView
import apiserver.Store
import apiserver.UserRec
import apiserver.newId
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.app.friendzone.activities.AgeAndLocationFilterActivity
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.SplashActivity
import com.app.friendzone.activities.ThanksDialogActivity
import com.app.friendzone.activities.WatchAdPurchaseDialogActivity
import com.app.friendzone.activities.WelcomeActivity
import com.app.friendzone.fragments.SettingsFragment
import com.app.friendzone.services.MessagingService
import com.app.friendzone.services.OfflineService
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.Setting
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Nearly every check waits on Host.pump, either for a fixed time or for a condition, because the
 * screens answer asynchronously.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Both getters are evaluated on each use, so setting builds a new Setting wrapper over the
     * current application every time it is read.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val setting get() = Setting(app)
    /**
     * Set by home() and by the forced-logout test; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var user: UserRec
    private lateinit var token: String

    @Before fun setUp() = Host.boot()

    @After fun tearDown() {
        // The purchase list is static, so an entry left here would make the next test's home() see
        // a subscription.
        BillingClient.testPurchases.clear()
        // Undoes the switch to Italian made by the language test, so later tests compare strings
        // in the default language.
        app.resources.updateConfiguration(Configuration(app.resources.configuration).apply { setLocale(Locale.US) }, null)
    }

    private fun home(subscribed: Boolean = false): ActivityController<HomeActivity> {
        user = Host.account("${newId(8)}@mail.test", "Ann")
        token = Host.signIn(user)
        if (subscribed) BillingClient.testPurchases += Purchase("subscribe_disable_ads1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java)
        // Robolectric keeps one started-activity queue for the whole app, so launches left by
        // earlier screens are drained here first. The next launch read from the queue is then the
        // splash's own.
        while (shadowOf(splash.get()).nextStartedActivity != null) Unit
        @Suppress("UNCHECKED_CAST")
        val home = Host.follow(splash.setup().get()) as ActivityController<HomeActivity>
        BillingClient.testPurchases.clear()
        Host.pump(800)
        return home
    }

    /**
     * Works like tapping the drawer item, and pumps so the chosen screen has time to attach.
     */
    private fun HomeActivity.open(item: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.pump(500)
    }

    private fun HomeActivity.settings(): View {
        open(R.id.nav_settings)
        // Opening settings again can add another SettingsFragment, so the newest one is taken;
        // requireView throws if its view was never created.
        return supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().last().requireView()
    }

    /**
     * Returns and removes every queued launch, not only those of from, because the queue is
     * shared. Tests call it once with the result ignored to discard earlier launches before the
     * action under test.
     */
    private fun started(from: Activity): List<Intent> {
        Host.pump(800)
        return generateSequence { shadowOf(from).nextStartedActivity }.toList()
    }

    /**
     * An intent with no explicit component never matches.
     */
    private fun List<Intent>.opened(cls: Class<*>) = any { it.component?.className == cls.name }

    /**
     * ShadowDialog keeps every dialog shown during the test, including dismissed ones, so these
     * counts are cumulative. Only android.app.AlertDialog is kept; the androidx dialogs used by
     * the settings rows are left out.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
    /**
     * A dialog counts as the ad when its content view is a TextView reading "Ad".
     */
    private fun adDialogs() = dialogs().count { (shadowOf(it).view as? TextView)?.text == "Ad" }
    private fun consentForms() = dialogs().filter { shadowOf(it).title == "Ads and your data" }

    /**
     * Reads the user's row once. It gives null if no value arrived within the pump, if the value
     * is not a map, or if the read was cancelled, since onCancelled leaves row unset.
     */
    private fun firebaseUserRow(): Map<*, *>? {
        var row: Map<*, *>? = null
        FirebaseDatabase.getInstance().getReference("users/${user.id}").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { row = snapshot.value as? Map<*, *> }
            override fun onCancelled(error: DatabaseError) {}
        })
        Host.pump(300)
        return row
    }

    /**
     * Runs MessagingService through create and hands it a friend-request message, as a received
     * push would.
     */
    private fun push() = Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(
        RemoteMessage(mapOf("notification_id" to Constants().NOTIFICATION_FRIEND_REQUEST, "_id" to "u1", "sender" to "Bob"))
    )

    /**
     * Every notification posted during the test, read from the shadow NotificationManager.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Lays the banner out at 320 by 50 and draws it onto a bitmap canvas. ShadowCanvas records
     * drawText calls, so a count above zero means the ad drew text, which the tests take as the
     * banner having loaded.
     */
    private fun drawn(ad: AdView): Boolean {
        val canvas = Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888))
        ad.layout(0, 0, 320, 50)
        ad.draw(canvas)
        return shadowOf(canvas).textHistoryCount > 0
    }

    @Test
    fun settingsRowsOpenTermsShareContactAndLanguageRestartsHomeInIt() {
        val home = home().get()
        val view = home.settings()
        // Discards the launches made by opening settings, so the next call returns only the three
        // clicks.
        started(home)
        assertEquals("2.7.7", view.findViewById<TextView>(R.id.textView2).text)
        view.findViewById<View>(R.id.termsTxt).performClick()
        view.findViewById<View>(R.id.shareTxt).performClick()
        view.findViewById<View>(R.id.contactTxt).performClick()
        // The queue yields the latest launch first, so the three clicks come back reversed:
        // contact, then share, then terms.
        val (contact, share, terms) = started(home)
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(Constants().URL_PRIVACY_POLICY, terms.dataString)
        // Share and contact launch chooser intents, so the actual intent is carried in
        // EXTRA_INTENT.
        val shared = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Constants().URL_APP))
        assertEquals("mailto", contact.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)

        view.findViewById<View>(R.id.langView).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // Choosing the first entry of the language list launches nothing and leaves home running.
        assertTrue(started(home).isEmpty())
        view.findViewById<View>(R.id.langView).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // The second entry stores "it" and finishes home so that it starts again in Italian.
        assertEquals("it", setting.language)
        assertTrue(home.isFinishing)
        // The restarted home reopens on settings, as the single SettingsFragment found on the next
        // line shows.
        val again = Host.follow(home)!!.get() as HomeActivity
        Host.pump(500)
        val shown = again.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().requireView()
        assertEquals("Lingua", (shown.findViewById<TableRow>(R.id.langView).getChildAt(0) as TextView).text)
        assertEquals("Impostazioni", again.findViewById<TextView>(R.id.titleTop).text)
    }

    @Test
    fun notificationSwitchIsKeptAndObeyedByPushes() {
        val home = home().get()
        var view = home.settings()
        // A new account starts with notifications on.
        assertTrue(view.findViewById<Switch>(R.id.switchNotif).isChecked)
        view.findViewById<Switch>(R.id.switchNotif).performClick()
        assertFalse(setting.notification)
        push()
        // With the preference off, the friend-request push posts nothing.
        assertTrue(notifications().isEmpty())
        // A freshly built settings view reads the stored value, which shows the off state was
        // saved and not only shown.
        view = home.settings()
        assertFalse(view.findViewById<Switch>(R.id.switchNotif).isChecked)
        // A click on the whole row toggles the switch too, and turns the preference back on.
        view.findViewById<View>(R.id.notifVIew).performClick()
        assertTrue(setting.notification && view.findViewById<Switch>(R.id.switchNotif).isChecked)
        push()
        assertEquals(1, notifications().size)
    }

    @Test
    fun drawerLogoutClearsDeviceIdAndSettingsButKeepsCachesAndOpensWelcome() {
        val home = home().get()
        // Waits until the server holds a device id and the Firebase row exists, so the logout has
        // something to clear.
        Host.pump { user.deviceId != null && firebaseUserRow() != null }
        // An unrelated "cache" entry in the same preferences file, used to show that logout
        // removes only some keys.
        app.getSharedPreferences("Friendzone", 0).edit().putStringSet("cache", setOf("{}")).commit()
        home.open(R.id.nav_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling the logout dialog keeps the session token.
        assertEquals(token, setting.token)
        home.open(R.id.nav_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.pump { user.deviceId == null }
        assertNull(user.deviceId)
        // Logout writes the string "null" into both Firebase fields; it does not delete the row.
        assertEquals(mapOf("deviceId" to "null", "uId" to "null"), firebaseUserRow())
        assertEquals("", setting.token)
        assertEquals("", setting.userId)
        assertEquals(setOf("{}"), app.getSharedPreferences("Friendzone", 0).getStringSet("cache", null))
        assertTrue(started(home).opened(WelcomeActivity::class.java))
    }

    @Test
    fun a4xxAnswerOrTheMustLogoutFlagLogsOut() {
        user = Host.account("${newId(8)}@mail.test", "Bo")
        // The token is revoked right after sign-in, so HomeActivity's requests get 401. The Store
        // lock is taken because the server handles each request while holding it.
        synchronized(Store) { Store.tokens.remove(Host.signIn(user)) }
        // Built directly, without the splash, so the 401 is the first answer the screen sees.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(started(home).opened(WelcomeActivity::class.java))
        assertEquals("", setting.token)

        val again = home()
        started(again.get())
        assertEquals(token, setting.token)
        // With the flag set, taking the activity through pause, stop and restart is enough to send
        // it to Welcome.
        setting.isMustLogout = true
        again.pause().stop().restart()
        assertTrue(started(again.get()).opened(WelcomeActivity::class.java))
        assertEquals("", setting.token)
    }

    @Test
    fun deleteAccountOnlyAfterConfirmingThenWelcome() {
        val home = home().get()
        val view = home.settings()
        started(home)
        view.findViewById<View>(R.id.deleteTxt).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.pump(500)
        assertTrue(user.id in Store.users)
        view.findViewById<View>(R.id.deleteTxt).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.pump { user.id !in Store.users }
        assertFalse(user.id in Store.users)
        val welcome = started(home).single { it.component?.className == WelcomeActivity::class.java.name }
        // Welcome is launched with CLEAR_TASK, so no earlier screen stays on the back stack.
        assertTrue(welcome.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", setting.token)
    }

    @Test
    fun removeAdsEndsUnpaidAndAdsStayUntilASubscriptionIsOwned() {
        val home = home().get()
        val button = home.findViewById<View>(R.id.ads_disable)
        // With no purchase owned, the billing flow ends unpaid and the button stays visible.
        button.performClick()
        Host.pump(500)
        assertFalse(setting.isHaveSubscription)
        assertEquals(View.VISIBLE, button.visibility)
        // Once a subscription is owned, the same click stores it and hides the button.
        BillingClient.testPurchases += Purchase("subscribe_disable_ads1")
        button.performClick()
        Host.pump(500)
        assertTrue(setting.isHaveSubscription)
        assertEquals(View.GONE, button.visibility)
        home.findViewById<View>(R.id.buyMenu).performClick()
        assertTrue(Host.follow(home)!!.get() is ThanksDialogActivity)
    }

    @Test
    fun subscribeFromTheWatchAdDialogThanksOnlyWhenPaid() {
        val dialog = Robolectric.buildActivity(WatchAdPurchaseDialogActivity::class.java).setup().get()
        dialog.findViewById<View>(R.id.buttonSubscribe).performClick()
        // Unpaid: nothing is launched and the dialog stays open.
        assertTrue(started(dialog).isEmpty())
        assertFalse(dialog.isFinishing)
        BillingClient.testPurchases += Purchase("subscribe_disable_ads1")
        dialog.findViewById<View>(R.id.buttonSubscribe).performClick()
        val thanks = Host.follow(dialog)!!.get()
        assertTrue(thanks is ThanksDialogActivity && dialog.isFinishing && setting.isHaveSubscription)
        thanks.findViewById<View>(R.id.buttonOk).performClick()
        assertTrue(thanks.isFinishing)
    }

    @Test
    fun bannersLoadInEachScreenOnlyWithoutSubscription() {
        // Runs once without and once with a subscription, each time with a fresh account.
        for (subscribed in listOf(false, true)) {
            val home = home(subscribed).get()
            val banners = mutableListOf(home.findViewById<AdView>(R.id.adViewNavMenu))
            for (item in listOf(R.id.nav_profile, R.id.nav_chats, R.id.nav_pending, R.id.nav_settings)) {
                home.open(item)
                Host.pump(500)
                // Each screen shows only some of these ids, so mapNotNull keeps the ones present.
                // Both adViewPendings and adViewPending are tried.
                banners += listOf(R.id.adViewMyProfile, R.id.adViewChat, R.id.adViewPendings, R.id.adViewPending, R.id.adViewSettings)
                    .mapNotNull { home.findViewById<AdView>(it) }
            }
            // The same views are found again on later screens, so distinct() is used. Six means
            // the drawer banner plus one for each of the five ids.
            assertEquals(6, banners.distinct().size)
            // Every banner must draw when there is no subscription and none may draw with one.
            assertTrue(banners.all { drawn(it) != subscribed })
        }
    }

    @Test
    fun interstitialShowsOnceTwoMinutesAfterHomeOnlyForNonSubscribersPastFirstRun() {
        home()
        // At 110 seconds after home starts, no ad has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110))
        assertEquals(0, adDialogs())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // By 125 seconds exactly one has appeared, so it fires between those two times.
        assertEquals(1, adDialogs())
        home(subscribed = true)
        // The flags are changed after the subscribed start, and the next home is then built on the
        // first run. The count still being one after 300 seconds shows neither start showed an ad.
        setting.isHaveSubscription = false
        setting.firstTimeApp = true
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        assertEquals(1, adDialogs())
    }

    @Test
    fun consentIsAskedAtHomeStartKeptAndAskedAgainFromSettings() {
        val home = home().get()
        assertEquals(1, consentForms().size)
        // Item 1 chooses non-personalized ads, which the consent SDK stores for the whole app.
        shadowOf(consentForms().last()).clickOnItem(1)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        home()
        // A second account's home asks nothing, because the consent status stored above still
        // holds.
        assertEquals(1, consentForms().size)
        home.settings().findViewById<View>(R.id.changeConsent).performClick()
        Host.pump(300)
        // The settings button asks again, which adds a second form.
        assertEquals(2, consentForms().size)
        // With a subscription the consent button is hidden.
        assertEquals(View.GONE, home(subscribed = true).get().settings().findViewById<View>(R.id.changeConsent).visibility)
    }

    @Test
    fun filterSaveShowsTheRewardedAdAndSavesOnceItIsWatched() {
        // A latitude is stored before the filter screen opens.
        setting.latitude = "45.0"
        val filter = Robolectric.buildActivity(AgeAndLocationFilterActivity::class.java).setup().get()
        Host.pump(300)
        filter.findViewById<View>(R.id.buttonParis).performClick()
        // The save button is found by its text, in the current locale.
        val save = ArrayList<View>().also { filter.window.decorView.findViewsWithText(it, filter.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT) }
        save.single().performClick()
        val request = shadowOf(filter).nextStartedActivityForResult
        // The dialog is built from the same intent the filter asked for. Its result is then passed
        // back by hand with receiveResult, because separately built activities do not exchange
        // results here.
        val choice = Robolectric.buildActivity(WatchAdPurchaseDialogActivity::class.java, request.intent).setup().get()
        choice.findViewById<View>(R.id.buttonWatchAd).performClick()
        shadowOf(filter).receiveResult(request.intent, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
        Host.pump(300)
        assertFalse(filter.isFinishing)
        assertEquals(1, adDialogs())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.pump(300)
        assertTrue(filter.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The latitude the Paris button set is saved, within 1e-4.
        assertEquals(48.8566, setting.filterAgeAndLocation.latitude!!, 1e-4)
    }

    @Test
    fun offlineServiceIsDeclaredAndItsReminderLeadsToSplash() {
        // getServiceInfo throws NameNotFoundException when the manifest does not declare the
        // service, so this call is itself the check.
        app.packageManager.getServiceInfo(ComponentName(app, OfflineService::class.java), 0)
        val service = Robolectric.buildService(OfflineService::class.java).create().get()
        // onStartCommand runs on another thread and must return within 5 seconds, or get throws
        // TimeoutException.
        Executors.newSingleThreadExecutor().submit { service.onStartCommand(null, 0, 1) }.get(5, TimeUnit.SECONDS)
        // After 47 hours no reminder is posted under id 121212; one more hour brings it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(47))
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(121212))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        val reminder = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(121212)
        assertEquals(app.getString(R.string.unread_messages), shadowOf(reminder).contentText)
        // The reminder's tap intent opens SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component!!.className)
    }
}
