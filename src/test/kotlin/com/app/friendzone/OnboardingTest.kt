/*
 * Drives the welcome, sign-up, log-in and onboarding screens end to end, with Host's API
 * replacement answering the app's calls. Tests then read its Store under a lock on Store. Helpers
 * find views by text or id and pump the main looper until a screen starts, a toast appears or
 * Store changes. They also answer for-result requests as the system or another app would. System
 * properties stand for the Facebook and Google accounts and are cleared after each test.
 * AtlasGeocoder, applied per test through Config, geocodes two cities.
 */
package com.app.friendzone

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import apiserver.Store
import apiserver.UserRec
import com.app.friendzone.activities.BrowserActivity
import com.app.friendzone.activities.EditProfileActivity
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.InterestsActivity
import com.app.friendzone.activities.LoginActivity
import com.app.friendzone.activities.RegisterActivity
import com.app.friendzone.activities.SplashActivity
import com.app.friendzone.activities.Tutorial1Activity
import com.app.friendzone.activities.Tutorial2Activity
import com.app.friendzone.activities.WelcomeActivity
import com.app.friendzone.utils.Setting
import com.app.friendzone.utils.bannedEmailDomens
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.theartofdev.edmodo.cropper.CropImageActivity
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val FACEBOOK = "friendzone.facebook.account"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new Setting on each access, so every read goes back to the stored preferences.
     */
    private val setting get() = Setting(app)

    @Before fun setUp() = Host.boot()
    @After fun tearDown() {
        System.clearProperty(FACEBOOK)
        System.clearProperty(GoogleSignIn.ACCOUNT_PROPERTY)
    }

    private fun launch() = Host.follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())!!.get()

    /**
     * Taps the Welcome button with that string resource and returns the screen it starts; the cast
     * fails if launch does not land on Welcome.
     */
    private fun welcomeTo(button: Int): Activity = (launch() as WelcomeActivity).let { it.tap(button); Host.follow(it)!!.get() }

    /**
     * findViewsWithText matches any text containing the string, so the first exact match is kept;
     * first throws if no view's text is exactly equal.
     */
    private fun Activity.tap(text: Int) = ArrayList<View>()
        .also { window.decorView.findViewsWithText(it, getString(text), View.FIND_VIEWS_WITH_TEXT) }
        .first { (it as TextView).text.toString() == getString(text) }.performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Waits up to millis for a started activity, then removes it from the queue and returns its
     * class name, or null if none started.
     */
    private fun started(a: Activity, millis: Long = 4000): String? {
        Host.pump(millis) { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity?.component?.className
    }

    /**
     * Resets the toast record after reading, so the next call only sees a newer toast.
     */
    private fun toast(): String? { Host.pump { ShadowToast.getTextOfLatestToast() != null }; return ShadowToast.getTextOfLatestToast()?.also { ShadowToast.reset() } }

    /**
     * Store is read under its own lock, as Host does when it writes accounts.
     */
    private fun user(email: String) = synchronized(Store) { Store.userByEmail(email) }

    /**
     * The id of the user owning the token the app saved, or null when the server has no such
     * token.
     */
    private fun tokenOwner() = synchronized(Store) { Store.tokens[setting.token] }

    /** An account that signed up and has not finished onboarding, as registration leaves the app. */
    private fun signedUp(email: String, interests: String): UserRec =
        Host.account(email, "", emptyList(), null, null, null).also {
            Host.signIn(it)
            // Undoes the finished-onboarding state that signIn writes. Empty interests make launch
            // open InterestsActivity, and a stored list makes it open EditProfileActivity, as the
            // two tests below show.
            setting.apply { isLogin = false; name = ""; this.interests = interests }
        }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Clicks each list position of the latest AlertDialog, then OK if the dialog has one, and
     * gives the looper 200 ms to apply the choice.
     */
    private fun chooseItems(vararg positions: Int) = (dialog() as AlertDialog).apply {
        positions.forEach { listView.performItemClick(null, it, it.toLong()) }
        getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        Host.pump(200)
    }

    /**
     * Drops the newest plain started intent, then takes the for-result request, whose intent
     * routes a result back to it.
     */
    private fun request(a: Activity) = shadowOf(a).run { nextStartedActivity; nextStartedActivityForResult }

    /**
     * Returns RESULT_OK with data to the pending request, as the picking app would.
     */
    private fun answer(a: Activity, data: Intent?) = shadowOf(a).receiveResult(request(a).intent, Activity.RESULT_OK, data)

    private fun RecyclerView.row(name: String): View {
        // The list has no bound children until it is measured and laid out. The 8000-pixel height
        // lets every row bind.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
        // Finds the row by its interestTxt label; an unknown name gives index -1 and getChildAt
        // returns null, failing the call.
        return names().indexOf(name).let { getChildAt(it).findViewById(R.id.interestLayout) }
    }

    /**
     * Labels of bound rows in adapter order; names() only sees rows after row() or a click has
     * laid the list out.
     */
    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.interestTxt).text.toString() }

    /**
     * Opens a category and optionally filters its sub-interests through searchTxt. It then clicks
     * each named sub-interest and the first child of subInterestsLayout. Each pump lets the filter
     * or the update run.
     */
    private fun InterestsActivity.pick(category: String, search: String?, vararg subs: String) {
        findViewById<RecyclerView>(R.id.interestsRecycler).row(category).performClick()
        search?.let { type(R.id.searchTxt, it); Host.pump(300) }
        subs.forEach { findViewById<RecyclerView>(R.id.subInterestsRecycler).row(it).performClick() }
        findViewById<ViewGroup>(R.id.subInterestsLayout).getChildAt(0).performClick()
        Host.pump(300)
    }

    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun EditProfileActivity.fill(name: String, bio: String) {
        type(R.id.name, name)
        click(R.id.born)
        (dialog() as DatePickerDialog).apply { updateDate(1995, 2, 14); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        Host.pump(200)
        click(R.id.identify)
        // Position 1 of the identify list is the option the save check expects as R.string.female.
        chooseItems(1)
        click(R.id.mLanguage)
        // Two languages, positions 0 and 2, are saved joined by ", ".
        chooseItems(0, 2)
        type(R.id.mBio, bio)
    }

    @Test
    fun welcomeFlipsPagesWithItsDotsStopsOnTouchAndOpensTermsSignUpAndLogIn() {
        val welcome = launch() as WelcomeActivity
        val flipper = welcome.findViewById<ViewFlipper>(R.id.view_flipper)
        fun dot(id: Int) = shadowOf(welcome.findViewById<ImageView>(id).drawable).createdFromResId
        // With no input, the flipper advances by itself until it shows child 3.
        Host.pump(4000) { flipper.displayedChild == 3 }
        assertEquals(R.drawable.point_on, dot(R.id.point2))
        // A drag from x 500 to x 100 moves the page from 3 to 2 and moves the lit dot.
        welcome.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 300f, 0))
        welcome.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 300f, 0))
        assertEquals(2, flipper.displayedChild)
        assertEquals(R.drawable.point_on, dot(R.id.point3))
        assertEquals(R.drawable.point_off, dot(R.id.point2))
        // No page change in 4.5 s shows that the touch stopped the automatic flipping.
        Host.pump(4500)
        assertEquals(2, flipper.displayedChild)
        // A second Welcome is destroyed once it has flipped; its page must then stay fixed, so
        // destroying also stops the flipping.
        val left = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val leftFlipper = left.get().findViewById<ViewFlipper>(R.id.view_flipper)
        Host.pump(4000) { leftFlipper.displayedChild != 0 }
        left.pause().stop().destroy()
        val shown = leftFlipper.displayedChild
        Host.pump(4500)
        assertEquals(shown, leftFlipper.displayedChild)

        // started consumes each intent, so every assertion sees only the screen its own tap
        // opened.
        welcome.click(R.id.welcome_terms)
        assertEquals(BrowserActivity::class.java.name, started(welcome))
        welcome.tap(R.string.sign_up)
        assertEquals(RegisterActivity::class.java.name, started(welcome))
        welcome.tap(R.string.log_in)
        assertEquals(LoginActivity::class.java.name, started(welcome))
    }

    @Test
    fun signUpByEmailStoresTokenAndUserIdAndOpensTheTutorialThenInterests() {
        val register = welcomeTo(R.string.sign_up)
        register.type(R.id.email, "zoe@mail.test")
        register.type(R.id.password, "secret1")
        register.type(R.id.confirmPassword, "secret1")
        // Ticks the terms box; without it the form is refused with a toast, as the next test
        // shows.
        register.click(R.id.termsButton)
        register.click(R.id.registerButton)
        // Follow waits for the registration call to answer and for the app to start the tutorial.
        val tutorial = Host.follow(register)!!.get()
        assertTrue(tutorial is Tutorial1Activity)
        val zoe = user("zoe@mail.test")!!
        // The new account's id is saved in settings, and the server maps the app's token to the
        // same account.
        assertEquals(zoe.id, setting.userId)
        assertEquals(zoe.id, tokenOwner())
        tutorial.tap(R.string.pick_interests)
        assertEquals(InterestsActivity::class.java.name, started(tutorial))
    }

    @Test
    fun signUpRefusesEmptyOrBannedEmailMismatchedPasswordsUntickedTermsAndATakenEmail() {
        Host.account("old@mail.test", "Old")
        val register = welcomeTo(R.string.sign_up)
        fun submit(email: String, confirm: String = "secret1") {
            register.type(R.id.email, email)
            register.type(R.id.password, "secret1")
            register.type(R.id.confirmPassword, confirm)
            register.click(R.id.registerButton)
        }
        fun error(id: Int) = register.findViewById<EditText>(id).error?.toString()
        // Each submit fixes the previous problem and exposes the next one: empty email, banned
        // domain, mismatched confirmation, unticked terms, then an email already taken.
        submit("")
        assertEquals(register.getString(R.string.fill_email), error(R.id.email))
        submit("amy@" + bannedEmailDomens.first())
        assertEquals(register.getString(R.string.blocked_email), error(R.id.email))
        submit("amy@mail.test", "secret2")
        assertEquals(register.getString(R.string.error_passwords), error(R.id.confirmPassword))
        submit("amy@mail.test")
        assertEquals(register.getString(R.string.error_terms_and_conditions), toast())
        register.click(R.id.termsButton)
        // With the terms ticked, a taken email reaches the server and is refused there. Store
        // still holds only Old's account, and no screen starts within 300 ms.
        submit("old@mail.test")
        assertEquals(register.getString(R.string.error_created_user), toast())
        assertEquals(1, synchronized(Store) { Store.users.size })
        assertNull(started(register, 300))
    }

    @Test
    fun logInWithAWrongPasswordShowsTheErrorAndWithTheRightOneOpensHome() {
        val bea = Host.account("bea@mail.test", "Bea")
        val login = welcomeTo(R.string.log_in)
        login.type(R.id.email, "bea@mail.test")
        login.type(R.id.password, "secret2")
        // On the login screen the log_in text is the submit button. A wrong password shows
        // error_login and leaves the token empty.
        login.tap(R.string.log_in)
        assertEquals(login.getString(R.string.error_login), toast())
        assertEquals("", setting.token)
        login.type(R.id.password, "secret1")
        login.tap(R.string.log_in)
        assertEquals(HomeActivity::class.java.name, started(login))
        assertEquals(bea.id, setting.userId)
        assertEquals(bea.id, tokenOwner())
    }

    @Test
    fun forgotPasswordSendsTheRequestForAKnownEmailAndSaysWhenNoneExists() {
        val cat = Host.account("cat@mail.test", "Cat")
        val login = welcomeTo(R.string.log_in)
        // Opens the dialog, submits the email and checks that the dialog closed whatever the
        // answer, then returns the toast text.
        fun forgot(email: String): String? {
            login.tap(R.string.forgot_password)
            val d = dialog()
            d.findViewById<EditText>(R.id.emailChange).setText(email)
            d.findViewById<View>(R.id.changeButton).performClick()
            assertFalse(d.isShowing)
            return toast()
        }
        assertEquals(login.getString(R.string.send_instructions_password), forgot("cat@mail.test"))
        // A known email records exactly one reset, for Cat's account; an unknown one adds none, so
        // the count stays 1.
        assertEquals(cat.id, synchronized(Store) { Store.passwordResets.single().userId })
        assertEquals(login.getString(R.string.user_not_exists), forgot("nobody@mail.test"))
        assertEquals(1, synchronized(Store) { Store.passwordResets.size })
    }

    /** Signs in from Welcome with [button], the host answering the provider's screen; returns the first two screens started. */
    private fun signInWith(button: Int): List<String?> {
        val welcome = launch() as WelcomeActivity
        welcome.tap(button)
        // Answers the provider's screen with an empty OK result. The account details come from the
        // system property the test sets.
        answer(welcome, Intent())
        val first = started(welcome)
        // The extra 1.5 s gives a second screen time to start; tests expect null here, so only one
        // screen opens.
        Host.pump(1500)
        return listOf(first, shadowOf(welcome).nextStartedActivity?.component?.className)
    }

    @Test
    fun facebookSignUpCreatesTheAccountWithItsNameOpensTheTutorialOnceThenSignInOpensHome() {
        System.setProperty(FACEBOOK, "fb42;fay@mail.test;Fay Fox")
        assertEquals(listOf(Tutorial1Activity::class.java.name, null), signInWith(R.string.sign_in_facebook))
        val fay = user("fay@mail.test")!!
        assertEquals("fb42", fay.facebookId)
        // Facebook sign-up keeps only the first word of "Fay Fox" as the name.
        assertEquals("Fay", fay.name)
        assertEquals(fay.id, tokenOwner())
        // Clearing settings and blanking the token signs the app out, so the second sign-in meets
        // an existing account and goes Home without adding a user.
        setting.clear()
        setting.token = ""
        assertEquals(listOf(HomeActivity::class.java.name, null), signInWith(R.string.sign_in_facebook))
        assertEquals(1, synchronized(Store) { Store.users.size })
    }

    @Test
    fun googleSignUpCreatesTheAccountWithItsNameOpensTheTutorialOnceThenSignInOpensHome() {
        System.setProperty(GoogleSignIn.ACCOUNT_PROPERTY, "g77;gus@mail.test;Gus Green")
        assertEquals(listOf(Tutorial1Activity::class.java.name, null), signInWith(R.string.sign_in_google))
        val gus = user("gus@mail.test")!!
        // The Google id is stored in the same facebookId field. Unlike Facebook, the full name
        // "Gus Green" is kept.
        assertEquals("g77", gus.facebookId)
        assertEquals("Gus Green", gus.name)
        assertEquals(gus.id, setting.userId)
        setting.clear()
        setting.token = ""
        assertEquals(listOf(HomeActivity::class.java.name, null), signInWith(R.string.sign_in_google))
        assertEquals(1, synchronized(Store) { Store.users.size })
    }

    @Test
    @Config(shadows = [AtlasGeocoder::class])
    fun onboardingSavesInterestsThenTheProfileWithATypedPlaceAndAvatarAndEndsAtHome() {
        val ida = signedUp("ida@mail.test", "")
        val interests = launch() as InterestsActivity
        val categories = interests.findViewById<RecyclerView>(R.id.interestsRecycler)
        // Calling row() lays the list out, so names() below sees bound rows.
        categories.row("Music")
        // Four categories are shown, with "Suggest New" always last.
        assertEquals(setOf("Music", "Sports", "Food", "Travel"), categories.names().dropLast(1).toSet())
        assertEquals("Suggest New", categories.names().last())
        interests.pick("Music", null, "Rock", "Jazz")
        interests.pick("Sports", "ten", "Tennis")
        // Three sub-interests in two categories still leave Done hidden; Travel's two more show
        // it.
        assertTrue(visible(interests, R.id.notPickedTxt))
        assertFalse(visible(interests, R.id.doneButton))
        interests.type(R.id.searchTxt, "trav")
        Host.pump(300)
        // Searching "trav" matches "Travel" regardless of case and also hides "Suggest New".
        assertEquals(listOf("Travel"), categories.names())
        interests.pick("Travel", null, "Hiking", "Camping")
        assertTrue(visible(interests, R.id.doneButton))
        interests.click(R.id.doneButton)
        val edit = Host.follow(interests)!!.get() as EditProfileActivity
        // Drains the activities EditProfile started on opening, so request() below finds the
        // location picker's request.
        while (shadowOf(edit).nextStartedActivity != null) Unit
        Host.pump { synchronized(Store) { ida.interests.size } == 5 }
        // The server holds the picked ids, and settings keep the same list as text without spaces.
        assertEquals(listOf(101, 102, 202, 401, 402), synchronized(Store) { ida.interests.toList() })
        assertEquals("[101,102,202,401,402]", setting.interests)

        edit.fill("Ida", "Hills and coffee")
        edit.click(R.id.mLocationLayout)
        val request = request(edit)
        val places = Robolectric.buildActivity(AutocompleteActivity::class.java, request.intent).setup().get()
        // The Places screen's form has the text field as its first child and the submit control
        // second. AtlasGeocoder resolves "Turin" to 45.07, 7.69, checked after saving.
        val form = places.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("Turin")
        form.getChildAt(1).performClick()
        shadowOf(edit).receiveResult(request.intent, shadowOf(places).resultCode, shadowOf(places).resultIntent)
        assertEquals("Turin", edit.findViewById<TextView>(R.id.mLocation).text.toString())

        val picture = Host.galleryPicture("me.png")
        edit.click(R.id.mAvatar)
        // Item 1 picks from the gallery. The answer carries the 90×60 PNG's content Uri, and the
        // app then starts the crop screen.
        chooseItems(1)
        answer(edit, Intent().setData(picture))
        val crop = Host.follow(edit)!!.get() as CropImageActivity
        // An intent naming CropImageActivity identifies the crop request, so the crop result goes
        // back to the profile screen.
        shadowOf(edit).receiveResult(Intent(edit, CropImageActivity::class.java), shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        Host.pump(5000) { synchronized(Store) { ida.avatar }.isNotEmpty() }
        // The upload gives the server an avatar path containing "/avatar/". The app then saves the
        // same path in settings and hides mLoading.
        assertTrue(synchronized(Store) { ida.avatar }.contains("/avatar/"))
        Host.pump(6000) { setting.avatar == synchronized(Store) { ida.avatar } }
        assertEquals(synchronized(Store) { ida.avatar }, setting.avatar)
        assertFalse(visible(edit, R.id.mLoading))
        val picked = synchronized(Store) { ida.avatar }
        edit.click(R.id.mAvatar)
        chooseItems(0)
        // Item 0 is the camera; its result carries a 40×30 bitmap under "data", and a new upload
        // replaces the first avatar.
        answer(edit, Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        Host.pump(5000) { synchronized(Store) { ida.avatar } != picked }
        assertTrue(synchronized(Store) { ida.avatar } != picked)
        // Waits for mLoading to hide so the camera upload ends before the save checks.
        Host.pump(4000) { !visible(edit, R.id.mLoading) }

        // With the server stopped, saving starts nothing and the screen stays open. After a
        // restart on the same port, the same tap saves and opens Tutorial2, with up to 10 s to do
        // so.
        ApiServer.stop()
        edit.click(R.id.mSaveButton)
        assertNull(started(edit, 3000))
        assertFalse(edit.isFinishing)
        ApiServer.start(Host.port)
        edit.click(R.id.mSaveButton)
        val tutorial = Host.follow(edit, 10000)!!.get()
        assertTrue(tutorial is Tutorial2Activity)
        val languages = app.resources.getStringArray(R.array.languages)
        synchronized(Store) {
            // Expects the birth date from the picker, the gender from identify item 1, both
            // languages, the bio in userInfo and the picked city.
            assertEquals(listOf("Ida", LocalDate.of(1995, 3, 14), app.getString(R.string.female), "${languages[0]}, ${languages[2]}", "Hills and coffee", "Turin"),
                listOf(ida.name, ida.birthdate, ida.gender, ida.language, ida.userInfo, ida.city))
            assertEquals(45.07, ida.latitude!!, 1e-9)
        }
        tutorial.click(R.id.understoodButton)
        assertEquals(HomeActivity::class.java.name, started(tutorial))
    }

    @Test
    @Config(shadows = [AtlasGeocoder::class])
    fun profileTakesTheGpsPlaceKeepsTheBirthDate18YearsBackAndRefusesAnEmptyBio() {
        val jo = signedUp("jo@mail.test", "[101,102,202,401,402]")
        // Location permissions are granted before launch, so the profile screen can read the
        // simulated GPS fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val edit = launch() as EditProfileActivity
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.41; longitude = 8.93; time = System.currentTimeMillis() })
        // The fix at 44.41, 8.93 lies within AtlasGeocoder's 0.05-degree window of Genoa. The city
        // and coordinates reach the server before any save.
        Host.pump { synchronized(Store) { jo.city }.isNotEmpty() }
        assertEquals("Genoa", synchronized(Store) { jo.city })
        assertEquals(8.93, synchronized(Store) { jo.longitude }!!, 1e-9)
        assertEquals("Genoa", edit.findViewById<TextView>(R.id.mLocation).text.toString())

        edit.fill("Jo", "")
        edit.click(R.id.born)
        // The picker's maxDate must be local midnight 18 years back; the one-day tolerance of
        // 86,400,000 ms absorbs clock and zone offsets.
        val adult = LocalDate.now().minusYears(18).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(adult.toDouble(), (dialog() as DatePickerDialog).datePicker.maxDate.toDouble(), 86_400_000.0)
        edit.click(R.id.mSaveButton)
        // An empty bio is refused on the field itself: no screen starts and the server name stays
        // "", so "Jo" was never sent.
        assertEquals(edit.getString(R.string.enter_field), edit.findViewById<EditText>(R.id.mBio).error?.toString())
        assertNull(started(edit, 2000))
        assertEquals("", synchronized(Store) { jo.name })
    }
}

/** Geocoding of the device, for two places: by name (Places autocomplete) and by coordinates (the app). */
@Implements(Geocoder::class)
class AtlasGeocoder {
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> = atlas.filter { it.locality.equals(name.trim(), true) }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
        atlas.filter { abs(it.latitude - latitude) < 0.05 && abs(it.longitude - longitude) < 0.05 }

    companion object {
        /**
         * Each Address carries only a locality and coordinates, under Locale.US.
         */
        private fun place(city: String, lat: Double, lng: Double) = Address(Locale.US).apply { locality = city; latitude = lat; longitude = lng }
        val atlas = listOf(place("Turin", 45.07, 7.69), place("Genoa", 44.41, 8.93))
    }
}
