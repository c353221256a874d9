/*
 * Runs the app's main screen: a navigation drawer swaps fragments into R.id.content_frame and
 * retitles the top bar, while the same activity handles location tracking, ads and subscription
 * state, notification and deep-link routing, and logout. Nearly every step runs inside the private
 * Try wrapper, so an exception is logged and the rest of that block is skipped instead of
 * crashing. Shared state lives in the lazily built Setting object: presenter callbacks such as
 * onMeLoaded fill it, and logoutUser clears it. Location work follows the lifecycle:
 * startLocationUpdates builds the request and callback, onResume registers them with the fused
 * client, and onPause removes them.
 */
package com.app.friendzone.activities

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager
import com.app.friendzone.R
import com.app.friendzone.extensions.isNotNull
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.toast
import com.app.friendzone.fragments.ChatsFragment
import com.app.friendzone.fragments.InterestsFragment
import com.app.friendzone.fragments.PendingsFragment
import com.app.friendzone.fragments.ProfileFragment
import com.app.friendzone.fragments.SettingsFragment
import com.app.friendzone.fragments.SuggestionsFragment
import com.app.friendzone.model.MyChats
import com.app.friendzone.model.beta.Profile
import com.app.friendzone.presenter.controllers.ChatPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.services.ConsentAdsPresenter
import com.app.friendzone.services.MessagingService
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.BillingUtils
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.FirebaseManager
import com.app.friendzone.utils.FontsOverride
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.ChatView
import com.app.friendzone.view.UserView
import com.bumptech.glide.Glide
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.transitionseverywhere.Rotate
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import io.intercom.android.sdk.push.IntercomPushClient
import kotlinx.android.synthetic.main.activity_home.*
import java.util.Locale

/**
 * The layout id passed to the AppCompatActivity constructor is inflated during super.onCreate, so
 * the synthetic view references work afterwards. Implementing UserView and ChatView lets both
 * presenters report back through onMeLoaded and onGetMyChats.
 */
class HomeActivity : AppCompatActivity(R.layout.activity_home),
        NavigationView.OnNavigationItemSelectedListener,
        UserView, ChatView {

    /**
     * Assigned in onCreate only after the permission request and other setup. If an earlier
     * statement in that Try block throws, the property stays uninitialized, and later uses in
     * onResume and onPause then fail inside their own Try blocks.
     */
    internal lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Built by startLocationUpdates. It must be non-null before onResume and onPause pass it with
     * !!, otherwise those calls throw and the exception is swallowed.
     */
    internal var mLocationCallback: LocationCallback? = null
    /**
     * Stays null until startLocationUpdates runs, and onResume uses that null to decide whether it
     * still has to build the request.
     */
    internal var mLocationRequest: LocationRequest? = null
    /**
     * Both presenters receive this activity as context and as view. Because they are lazy, the
     * first access creates them, and that includes the access in onDestroy.
     */
    internal val userPresenter by lazy { UserPresenterImpl(this, this) }
    internal val chatsPresenter by lazy { ChatPresenterImpl(this, this) }
    /**
     * Holds the chat room id from a notification intent. onGetMyChats compares it with each room's
     * firebaseId, and it stays empty when the activity was not opened from a chat notification.
     */
    internal var roomIdNotification = ""
    /**
     * Treats the fragment at the end of the manager's list as the one on screen. last() throws
     * NoSuchElementException when the list is empty.
     */
    private val lastFragment get() = supportFragmentManager.fragments.last()
    internal val setting: Setting by lazy { Setting(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything in this block runs under Try, so one failing call skips the statements after
        // it, but the ad and deep-link steps below still run.
        Try {
            newGroupButton.setOnClickListener {
                startActivity(Intent(this, GroupsChatActivity::class.java))
            }

            // The consent flow for ads is started only for users without a subscription.
            if(!setting.isHaveSubscription) {
                val consentAdsPresenter = ConsentAdsPresenter(this)
                consentAdsPresenter.getConsentInfo()
            }

            // The lambda runs once fine or coarse location has been granted. A denied request is
            // asked again in onDeclined.
            askPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) {
                val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

                // The dialog appears at most once, because the flag is saved as true before the
                // dialog is shown. When GPS is already on, or the dialog has been shown before,
                // updates start right away.
                if (!gpsEnabled && setting.isGeoMessageShowed == false){
                    setting.isGeoMessageShowed = true
                    AlertDialog.Builder(this).setTitle("Geo")
                            .setMessage(R.string.geo_please_on)
                            .setCancelable(false)
                            .setPositiveButton("OK") { dialog, _ ->
                                startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                // Runs right after the system location settings screen is
                                // launched, so the request and callback are already built when the
                                // user returns and onResume registers them.
                                startLocationUpdates()
                                dialog.dismiss()
                            }.show()
                }else{
                    startLocationUpdates()
                }

            }.onDeclined { e ->

                if (e.hasDenied()) {
                    e.askAgain()
                }

            }
            // Marks the session as logged in before the messaging service starts.
            setting.isLogin = true
            startService(Intent(this, MessagingService::class.java))
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            setDrawer()
            setTopBar(Constants().FIND_FRIENDS)
            // Notification intents carry id, type and name. A non-empty type opens
            // NotificationActivity on top of suggestions. An empty type means a chat message: the
            // room id is kept and the chat list is fetched, so onGetMyChats can open that room.
            val isNotification = intent.getBooleanExtra("fromNotifications", false)
            if (isNotification && setting.notification) {
                val userId = intent.getStringExtra("id")
                val type = intent.getStringExtra("type")
                val name = intent.getStringExtra("name")
                // The !! on the extras assumes that every notification with a non-empty type also
                // carries id and name. If one is missing, the exception is caught by Try.
                if (type != "") {
                    initSuggestionsFragment()
                    showNotification(type!!, userId!!, name!!)
                }else{
                    // The chats fragment is shown first, and the chat itself opens later, once
                    // getMyChats answers.
                    roomIdNotification = intent.getStringExtra("room")!!
                    initChatsFragment()
                    chatsPresenter.getMyChats(setting.token)
                }
            } else {
                initSuggestionsFragment()
            }
            Intercom.client().registerIdentifiedUser(Registration.create().withEmail(setting.email))
            // A toSetting extra puts SettingsFragment over the fragment chosen above and adds it
            // to the back stack, so Back returns to that fragment.
            if (intent.getBooleanExtra("toSetting", false)) {
                setTopBar(Constants().SETTINGS)
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, SettingsFragment()).addToBackStack(null).commit()
            }
            MobileAds.initialize(this) {}
            MobileAds.setAppVolume(0.4f)
        }

        // Ad loading sits in its own Try, so a failure in the setup block above does not stop it.
        Try {
            if(!setting.isHaveSubscription){
                adViewNavMenu.loadAd(AdRequest.Builder().build())
            }
        }

        // Deep links carry the user id as the last path segment. For example, ".../profile/abc"
        // gives "abc". This block is not wrapped in Try.
        val dataString = intent.dataString
        if (dataString != null) {
            val userId = dataString.substring(dataString.lastIndexOf("/") + 1)
            if (userId != setting.userId) {
                // An empty stored userId means no one is logged in, so the app goes to
                // WelcomeActivity and this activity finishes.
                if (setting.userId == "") {
                    val intent = Intent(this, WelcomeActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    val profileIntent = Intent(this, ProfileActivity::class.java)
                    profileIntent.putExtra("userId", userId)
                    startActivity(profileIntent)
                }
            } else {
                setTopBar(Constants().MY_PROFILE)
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, ProfileFragment()).commit()
            }
        }

    }

    /**
     * Click handler for the subscription button. It starts a billing check whose callback reports
     * isHave, which may be null, and an error code.
     */
    fun buyClick(v: View) {
        Log.e("test","clickkk")
        toast("")
        BillingUtils(this@HomeActivity, true) { isHave, errorCode ->
            if (isHave.isNotNull()) {
                setting.isHaveSubscription = isHave!!
            }
            // A subscribed user gets the ads button hidden and the thanks screen. Otherwise the
            // button stays visible.
            if (setting.isHaveSubscription) {
                ads_disable.visibility = View.GONE
                val intent = Intent(this@HomeActivity, ThanksDialogActivity::class.java)
                startActivity(intent)
            } else {
                ads_disable.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds a high-accuracy request whose normal and fastest intervals are both UPDATE_INTERVAL,
     * and asks the settings client to check it. It does not register for updates itself. onResume
     * does that with mLocationRequest and mLocationCallback.
     */
    internal fun startLocationUpdates() {
        Try {
                mLocationRequest = LocationRequest()
                mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                mLocationRequest?.interval = UPDATE_INTERVAL
                mLocationRequest?.fastestInterval = UPDATE_INTERVAL

                val builder = LocationSettingsRequest.Builder()
                builder.addLocationRequest(mLocationRequest!!)
                val mLocationSettingsRequest = builder.build()

                // Check whether location settings are satisfied
                val settingsClient = LocationServices.getSettingsClient(this)
                // The returned Task is not observed, so the result of the settings check does not
                // change what happens next.
                settingsClient.checkLocationSettings(mLocationSettingsRequest)


                // Without permission, the method leaves Try with mLocationRequest set but
                // mLocationCallback still null.
                if (!isLocationPermissionGranted()) {
                    return@Try
                } else {
                    mLocationCallback = object : LocationCallback() {
                        // Each result stores the coordinates as strings in Setting and sends them
                        // to the server, together with the locality that setLocationWithGPS
                        // resolves for them.
                        override fun onLocationResult(locationResult: LocationResult?) {
                            super.onLocationResult(locationResult)
                            val location = locationResult!!.lastLocation
                            setting.latitude = location.latitude.toString()
                            setting.longitude = location.longitude.toString()
                            userPresenter.setLocation(setting.token, location.latitude, location.longitude, setLocationWithGPS(location.latitude, location.longitude))
                        }
                    }
                }

        }
    }

    /**
     * Reverse-geocodes one address and returns its locality. It returns null when the geocoder
     * throws, when the address list is empty (addresses[0] throws), or when the address has no
     * locality.
     */
    internal fun setLocationWithGPS(latitude: Double, longitude: Double): String? {
        var locality: String? = null
        val geocoder = Geocoder(this, Locale.getDefault())

        try {
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            val address = addresses[0]
            locality = address.locality
        } catch (e: Exception) {
        }

        return locality

    }

    /**
     * On every resume, refreshes the profile through getMe and re-registers location updates. It
     * also updates the unread counters and the visibility of the ads button.
     */
    public override fun onResume() {
        super.onResume()
        Try {

            userPresenter.getMe(setting.token)
            if (isLocationPermissionGranted()) {
                // The request is built only once, when the permission callback from onCreate has
                // not built it yet.
                if (mLocationRequest == null) {
                    startLocationUpdates()
                }
                // The inner try keeps a failed registration, for example a null callback hitting
                // !!, from skipping the counter and ads updates below.
                try {
                    fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback!!, Looper.myLooper())
                } catch (e: Exception) {
                }

            }
            setCounterNotifications()
            if (setting.isHaveSubscription) {
                ads_disable.visibility = View.GONE
            } else {
                ads_disable.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Unregisters the callback that onResume registered, so updates stop while the activity is
     * paused.
     */
    public override fun onPause() {
        super.onPause()
        Try {

            if (isLocationPermissionGranted()) {
                fusedLocationClient.removeLocationUpdates(mLocationCallback!!)
            }

        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The callback is cleared before the presenters are released. It is then recreated only by
        // a new startLocationUpdates call.
        mLocationCallback = null
        Try {
            userPresenter.onDestroy()
            chatsPresenter.onDestroy()
        }
    }

    /**
     * Applies the custom default font, wires the drawer toggle, the menu icon and the item
     * listener, and sets up the ads button. Its click handler runs the same billing check as
     * buyClick but does not open the thanks screen.
     */
    internal fun setDrawer() {
        Try {
            FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/montserrat_regular.otf")
            val toggle = ActionBarDrawerToggle(
                this, drawer_layout, R.string.name, R.string.name)
            drawer_layout.addDrawerListener(toggle)
            toggle.syncState()
            nav_view.setNavigationItemSelectedListener(this)
            menuDrawerIcon.setOnClickListener { drawer_layout.openDrawer(Gravity.START) }

            ads_disable.visibility = if (setting.isHaveSubscription) {View.GONE} else {View.VISIBLE}
            ads_disable.setOnClickListener {
                toast("")
                Log.e("test","clickkk")
                // A non-null isHave overwrites the stored flag, and the button visibility then
                // follows the flag.
                BillingUtils(this@HomeActivity, true) { isHave, errorCode ->
                    if (isHave.isNotNull()) {
                        setting.isHaveSubscription = isHave!!
                    }
                    ads_disable.visibility = if(setting.isHaveSubscription) {View.GONE} else {View.VISIBLE}
                }
            }
        }
    }

    /**
     * Mirrors the stored unread count on two views: the counter inside the chats menu item's
     * action view and counter_menu. A count of 0 or less hides both.
     */
    fun setCounterNotifications() {
        Try {
            val chatsItem = nav_view.menu.findItem(R.id.nav_chats)
            val counterNotification = chatsItem.actionView.findViewById<View>(R.id.counter) as MontserratRegularTextView
            if (setting.unreadNotifications > 0) {
                counterNotification.isVisible(true)
                counter_menu.isVisible(true)
                counter_menu.text = setting.unreadNotifications.toString()
                counterNotification.text = setting.unreadNotifications.toString()
            } else {
                counterNotification.isVisible(false)
                counter_menu.isVisible(false)
            }
        }
    }

    /**
     * Returns true in every case, even when Try swallows an error. The logout item and unknown ids
     * set mainFragment false, so no fragment transaction runs for them.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        Try {
            val id = item.itemId

            var fragment: Fragment? = null

            var mainFragment = true

            when (id) {
                R.id.nav_friends -> {
                    setTopBar(Constants().FIND_FRIENDS)
                    fragment = SuggestionsFragment()
                }
                R.id.nav_pending -> {
                    setTopBar(Constants().PENDING)
                    fragment = PendingsFragment()
                }
                R.id.nav_profile -> {
                    setTopBar(Constants().MY_PROFILE)
                    fragment = ProfileFragment()
                }
                R.id.nav_chats -> {
                    setTopBar(Constants().MY_CHATS)
                    fragment = ChatsFragment()
                }
                R.id.nav_settings -> {
                    setTopBar(Constants().SETTINGS)
                    fragment = SettingsFragment()
                }
                R.id.nav_interests -> {
                    setTopBar(Constants().MY_INTERESTS)
                    fragment = InterestsFragment()
                }
                R.id.nav_logout -> {
                    mainFragment = false
                    showLogoutDialog()
                }
                else -> mainFragment = false
            }

            // Every branch that leaves mainFragment true assigns fragment, so the !! holds. Drawer
            // selections go on the back stack so that Back can return to the previous screen.
            if (mainFragment) {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment!!)
                        .addToBackStack(null).commit()
                drawer_layout.closeDrawer(Gravity.START)
            }

        }
        return true
    }

    /**
     * Replaces the content without a back-stack entry, which makes suggestions a root screen.
     */
    fun initSuggestionsFragment() {
        Try {
            setTopBar(Constants().FIND_FRIENDS)
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, SuggestionsFragment()).commit()
        }
    }

    fun initInterestsFragment() {
        Try {
            setTopBar(Constants().MY_INTERESTS)
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, InterestsFragment()).addToBackStack(null).commit()
        }
    }

    /**
     * Like initSuggestionsFragment, it does not add to the back stack. It is used when a chat
     * notification opens the activity.
     */
    internal fun initChatsFragment() {
        Try {
            setTopBar(Constants().MY_CHATS)
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, ChatsFragment()).commit()
        }
    }

    /**
     * Hides the new-group button first, so only MY_CHATS shows it again. A type that matches none
     * of the constants leaves the title and image as they were.
     */
    internal fun setTopBar(type: Int) {
        Try {
            newGroupButton.visibility = View.GONE
            if (type == Constants().MY_PROFILE) {
                titleTop.text = getString(R.string.menu_profile)
                yellowTopImage.setImageResource(R.drawable.yellow_my_profile_img)
            } else if (type == Constants().FIND_FRIENDS) {
                titleTop.text = getString(R.string.menu_friends)
                yellowTopImage.setImageResource(R.drawable.yellow_find_friends_img)
            } else if (type == Constants().MY_CHATS) {
                titleTop.text = getString(R.string.menu_chats)
                yellowTopImage.setImageResource(R.drawable.chats_yellow)
                newGroupButton.visibility = View.VISIBLE
            } else if (type == Constants().MY_INTERESTS) {
                titleTop.text = getString(R.string.interests)
                yellowTopImage.setImageResource(R.drawable.yellow_polygon)
            } else if (type == Constants().SETTINGS) {
                titleTop.text = getString(R.string.menu_settings)
                yellowTopImage.setImageResource(R.drawable.settings_yellow)
            } else if (type == Constants().PENDING) {
                titleTop.text = getString(R.string.menu_pending)
                yellowTopImage.setImageResource(R.drawable.pending_yellow)
            }
        }
    }

    /**
     * InterestsFragment can veto the pop through goBack(). ChatsFragment is only told through
     * isNotSearch() and never blocks it. After the pop, the fragment that is now last selects the
     * title and the checked drawer item.
     */
    override fun onBackPressed() {
        Try {
            var goBack = true
            if (lastFragment is InterestsFragment) {
                goBack = (lastFragment as InterestsFragment).goBack()
            }
            if (lastFragment is ChatsFragment) {
                (lastFragment as ChatsFragment).isNotSearch()
            }
            if (goBack) {
                super.onBackPressed()
                val fragments = supportFragmentManager.fragments
                if (fragments.isNotEmpty()) {
                    val fragment = lastFragment
                    if (fragment is SuggestionsFragment) {
                        setTopBar(Constants().FIND_FRIENDS)
                        // The drawer indices used here are 0 profile, 1 friends, 2 chats, 3
                        // interests, 4 pending and 5 settings. Changing the order of the menu
                        // means changing these numbers too.
                        nav_view.menu.getItem(1).isChecked = true
                        // This also replaces the content with a fresh SuggestionsFragment, as the
                        // root that Back leaves the screen from.
                        initSuggestionsFragment()
                    } else if (fragment is ProfileFragment) {
                        setTopBar(Constants().MY_PROFILE)
                        nav_view.menu.getItem(0).isChecked = true
                    } else if (fragment is ChatsFragment) {
                        setTopBar(Constants().MY_CHATS)
                        nav_view.menu.getItem(2).isChecked = true
                    } else if (fragment is InterestsFragment) {
                        setTopBar(Constants().MY_INTERESTS)
                        nav_view.menu.getItem(3).isChecked = true
                    } else if (fragment is SettingsFragment) {
                        setTopBar(Constants().SETTINGS)
                        nav_view.menu.getItem(5).isChecked = true
                    } else if (fragment is PendingsFragment) {
                        setTopBar(Constants().PENDING)
                        nav_view.menu.getItem(4).isChecked = true
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside. Only the positive button calls
     * logoutUser.
     */
    private fun showLogoutDialog() {
        Try {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.menu_logout))
                        .setMessage(R.string.msg_logout)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes) { dialog, _ ->
                            dialog.dismiss()
                            logoutUser()
                        }
                        .setNegativeButton("No") { dialog, _ -> dialog.cancel() }.show()

        }
    }


    /**
     * A null error code counts as 200. Any code whose decimal text starts with "4" logs the user
     * out. For example, 401 gives "401", which forces logout.
     */
    override fun onMeLoaded(profile: Profile?, errorCode: Int?) {
        if ((errorCode  ?: 200).toString().startsWith("4")) {
            logoutUser()
            return
        }
        profile?.let {
            try {
                // The inner Try writes the profile fields into Setting. If one fails, the
                // remaining fields are skipped, but the header click, avatar and token steps below
                // still run.
                Try {

                    setting.profile = profile
                    setting.email = it.email
                    setting.name = it.name
                    setting.city = it.city
                    setting.avatar = it.avatar
                    setting.deviceId = FirebaseInstanceId.getInstance().token ?: ""
                    setting.userId = it._id
                    // Every space in the string form of interests becomes a comma.
                    setting.interests = it.interests.toString().replace(" ".toRegex(), ",")
                    // Index 1 of the coordinates is stored as latitude and index 0 as longitude.
                    val coordinate = it.location.coordinates
                    setting.latitude = coordinate[1].toString()
                    setting.longitude = coordinate[0].toString()
                }

                // Tapping the drawer header opens the own profile on the back stack. Each step has
                // its own try, so the drawer still closes if the transaction fails.
                nav_view.getHeaderView(0).setOnClickListener {
                    try {
                        setTopBar(Constants().MY_PROFILE)
                        supportFragmentManager.beginTransaction().replace(R.id.content_frame, ProfileFragment())
                                .addToBackStack(null).commit()
                    } catch (e: Exception) {
                    }

                    try {
                        drawer_layout.closeDrawer(Gravity.START)
                    } catch (e: Exception) {
                    }

                }
                // The placeholder is shown while loading and also when loading fails. The image is
                // cropped to a circle and sized to avatarMenu's current dimensions.
                Glide.with(this).load(it.avatar).placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder).circleCrop()
                        .override(avatarMenu.width, avatarMenu.height)
                        .into(avatarMenu)

                // Once the instance id resolves, its token is sent to the backend and to the push
                // client. The listener is scoped to this activity.
                FirebaseInstanceId.getInstance().instanceId
                        .addOnSuccessListener(this, { instanceIdResult ->
                            val mToken = instanceIdResult.token
                            userPresenter.updateDeviceId(setting.token, mToken)
                            IntercomPushClient().sendTokenToIntercom(application, mToken)
                        })

                FirebaseManager(this, setting).setFirebase()


            } catch (e: Exception) {
                Log.e("Home ", e.toString())
            }
        }
    }

    /**
     * The device id is cleared on the server while setting.token still exists, because
     * setting.clear() wipes it. The welcome screen then starts with CLEAR_TOP and NEW_TASK before
     * this activity finishes.
     */
    fun logoutUser() {
        Try {
            userPresenter.updateDeviceId(setting.token, "null")
            FirebaseManager(this, setting).removeDeviceId()
            setting.clear()
            val intent = Intent(this, WelcomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
            Intercom.client().logout()
        }
    }

    /**
     * Passes the notification's id, type and name to NotificationActivity and swaps the default
     * transition for a fade.
     */
    internal fun showNotification(type: String, id: String, name: String) {
        Try {
            val intent = Intent(this@HomeActivity, NotificationActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("type", type)
            intent.putExtra("name", name)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Returns to the activity force a logout when the stored isMustLogout flag is set.
     */
    public override fun onRestart() {
        super.onRestart()

        if (setting.isMustLogout) {
            logoutUser()
        }
    }

    /**
     * Uses the same rule as onMeLoaded: a null code counts as 200, and codes starting with "4" log
     * out. It opens the notified room and resets its stored counter to 0.
     */
    override fun onGetMyChats(myChats: ArrayList<MyChats>?, errorCode: Int?) {
        if ((errorCode  ?: 200).toString().startsWith("4")) {
            logoutUser()
            return
        }
        Try {
            myChats?.let {
                // Only the chat whose firebaseId equals the notification's room id is opened.
                for ( room in it ){
                    if(room.firebaseId == roomIdNotification) {
                        // Group chats are titled by room.info and sent with an empty userId. The
                        // room object itself goes along as the "group" extra.
                        if (room.isGroup) {
                            val chat = Intent(this@HomeActivity, ChatActivity::class.java)
                            chat.putExtra("firebaseId", room.firebaseId)
                            chat.putExtra("roomName", room.info)
                            chat.putExtra("userId", "")
                            chat.putExtra("participants", room.userList)
                            chat.putExtra("group", room)
                            startActivity(chat)
                            setting.setInt(room.firebaseId!!, 0)
                        } else {
                            // For a one-to-one room, the first participant whose id differs from
                            // the current user supplies the title and userId. The break stops
                            // after that one chat is opened.
                            for (user in room.userList) {
                                if (user._id != setting.userId) {
                                    val chat = Intent(this@HomeActivity, ChatActivity::class.java)
                                    chat.putExtra("firebaseId", room.firebaseId)
                                    chat.putExtra("roomName", user.name)
                                    chat.putExtra("userId", user._id)
                                    chat.putExtra("participants", room.userList)
                                    startActivity(chat)
                                    setting.setInt(room.firebaseId!!, 0)
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    internal fun isLocationPermissionGranted(): Boolean =
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * The target angle of the next rotateClick. It alternates between 270 and 0.
     */
    internal var rotation = 270

    /**
     * Animates the clicked view's rotation: the first click turns it to 270 and sets the field to
     * 0, and the next click turns it back to 0. When the profile fragment is showing, it also
     * copies the user's profile link to the clipboard.
     */
    fun rotateClick(v: View) {
        Try {
            TransitionManager.beginDelayedTransition(relativeLayout, Rotate())
            v.rotation = rotation.toFloat()
            rotation = if (rotation == 270) 0 else 270
        }
        if (lastFragment is ProfileFragment) {
            toast("Copied profile link")
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", "https://social-app.example/profile/" + setting.userId)
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * Runs the block and logs any Exception under the "check" tag, so callers continue after a
     * failure. Errors that are not Exceptions are not caught.
     */
    private fun Try(action: () -> Unit) {
        try {
            action()
        }catch (e: Exception) {
            Log.e("check", e.localizedMessage?: "checkErrorr")
        }
    }

    fun startEditor() {
      val intent = Intent(this,EditProfileActivity::class.java)
      startActivity(intent)
    }

    companion object {
        /**
         * Used as both the normal and the fastest interval of the location request.
         */
        private const val UPDATE_INTERVAL: Long = 30000000
    }
}
