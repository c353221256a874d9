/*
 * Robolectric tests of finding and managing friends: the home feed of matches and its filters,
 * profiles with friend requests, unfriend, block and report, the pending lists, my profile and
 * interests, and sign-out on a refused token. Each test boots Host and makes its users with
 * user(), whose defaults give everyone the same five interests, place and birth date, so only the
 * arguments a test changes set people apart. Screens are reached the way the app opens them,
 * through Splash, the drawer or Host.follow, and are checked through their views, Store, Firebase
 * and Setting. ApiServer is stopped and restarted in several tests to check that a failed call
 * changes nothing.
 */
package com.app.friendzone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import apiserver.ApiServer
import apiserver.ChatRec
import apiserver.FriendRequest
import apiserver.Store
import apiserver.UserRec
import apiserver.nowSeconds
import com.app.friendzone.activities.AgeAndLocationFilterActivity
import com.app.friendzone.activities.ChatActivity
import com.app.friendzone.activities.EditProfileActivity
import com.app.friendzone.activities.FullImageActivity
import com.app.friendzone.activities.GroupsChatActivity
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.ProfileActivity
import com.app.friendzone.activities.SearchInterestsActivity
import com.app.friendzone.activities.SplashActivity
import com.app.friendzone.activities.WatchAdPurchaseDialogActivity
import com.app.friendzone.activities.WelcomeActivity
import com.app.friendzone.fragments.ChatsFragment
import com.app.friendzone.fragments.InterestsFragment
import com.app.friendzone.fragments.PendingFragment
import com.app.friendzone.fragments.PendingsFragment
import com.app.friendzone.fragments.ProfileFragment
import com.app.friendzone.fragments.SuggestionsFragment
import com.app.friendzone.utils.Setting
import com.google.android.material.navigation.NavigationView
import com.google.android.material.slider.RangeSlider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new Setting over the application is built on each access.
     */
    private val setting get() = Setting(app)

    @Before fun setUp() = Host.boot()

    /**
     * The email is the lowercased name at mail.test, and every other default is shared, e.g. Ann
     * and Mia made with defaults have all five interests in common.
     */
    private fun user(name: String, interests: List<Int> = listOf(101, 102, 201, 202, 301), lat: Double = 41.9, lng: Double = 12.5,
                     born: LocalDate = LocalDate.of(1990, 5, 1)) =
        Host.account("${name.lowercase()}@mail.test", name, interests, lat, lng, born)

    /** Signed in as [me], location allowed, launched from the launcher up to Home with my data loaded. */
    private fun home(me: UserRec): HomeActivity {
        // Location permissions are granted before Splash starts so Home can receive the simulated
        // location; Home counts as ready once Setting holds a non-empty profileJson.
        Host.signIn(me)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = Host.follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())!!.get() as HomeActivity
        Host.pump { setting.getString("profileJson").isNotEmpty() }
        return home
    }

    private fun content(home: HomeActivity): Fragment? = home.supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * Fires the drawer item, waits for the fragment switch and returns whatever now fills
     * content_frame, or null.
     */
    private fun drawer(home: HomeActivity, item: Int): Fragment? {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.pump(500)
        return content(home)
    }

    /**
     * The suggestions list inside the current content fragment; it throws if no fragment, or one
     * without a view, is showing.
     */
    private fun feed(home: HomeActivity) = content(home)!!.requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView)

    /** Row [i] of a list, made and bound by the list's own adapter. */
    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, i: Int): View = (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { a ->
        a.createViewHolder(list, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
    }

    /**
     * Names of all adapter items, not only laid-out rows, cut at the first comma so "Bob, 33"
     * reads "Bob"; mapNotNull skips items without the view, such as the feed's ad row.
     */
    private fun names(list: RecyclerView, id: Int = R.id.suggestionName) = (0 until (list.adapter?.itemCount ?: 0))
        .mapNotNull { row(list, it).findViewById<TextView>(id)?.text?.toString()?.substringBefore(",") }

    /**
     * Waits until the feed lists exactly these names in this order, then asserts again so that a
     * timeout fails showing both lists.
     */
    private fun waitFeed(home: HomeActivity, vararg expected: String) {
        Host.pump(5000) { feed(home).adapter?.let { names(feed(home)) == expected.toList() } == true }
        assertEquals(expected.toList(), names(feed(home)))
    }

    /**
     * Calls the refresh listener that SwipeRefreshLayout keeps in its private mListener field,
     * reached by reflection, as a swipe would; the lookup throws if the class has no such field.
     */
    private fun refresh(home: HomeActivity) {
        val swipe = content(home)!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Passes [child]'s result back to [parent], as Android does when [child] finishes. */
    private fun answer(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /**
     * Depth-first search of a view tree for the first TextView whose text matches exactly; returns
     * null when none does.
     */
    private fun textView(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { textView(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Opens another user's profile by id and waits until the activity has loaded that user.
     */
    private fun profile(other: UserRec): ProfileActivity =
        Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("userId", other.id))
            .setup().get().also { p -> Host.pump { p.user != null } }

    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Presses OK on the newest androidx dialog, then pumps briefly so its action can run.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.pump(300)
    }

    /** Answers the latest dialog with OK once it shows [title]. */
    private fun confirm(title: String) {
        // Waits for a dialog whose view tree contains the title, and asserts it so that a missing
        // dialog fails here rather than at the cast in confirm().
        Host.pump(2000) { ShadowDialog.getLatestDialog()?.let { textView(it.window!!.decorView, title) } != null }
        assertTrue(textView(ShadowDialog.getLatestDialog().window!!.decorView, title) != null)
        confirm()
    }

    /**
     * Opens the profile's options popup, fires the item directly and confirms the dialog that
     * follows, so every option chosen here is answered OK.
     */
    private fun option(p: ProfileActivity, item: Int) {
        p.findViewById<View>(R.id.optionsMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        confirm()
    }

    /**
     * Reads a Firebase value once; the done flag, not the value, ends the wait, so an absent path
     * returns null.
     */
    private fun firebase(path: String): Any? {
        var value: Any? = null
        var done = false
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value; done = true }
            override fun onCancelled(error: DatabaseError) {}
        })
        Host.pump { done }
        return value
    }

    /**
     * Files a one-to-one chat in Store with fresh ids and no info; createdAt defaults to now and
     * can be shifted to make one chat newer than the rest.
     */
    private fun chat(vararg members: UserRec, createdAt: Long = nowSeconds()) = synchronized(Store) {
        ChatRec(apiserver.newId(), apiserver.newId(), members.map { it.id }.toMutableList(), null, null, false, createdAt)
            .also { Store.chats[it.firebaseId] = it }
    }

    /**
     * Both users list each other as friends, written under the Store lock.
     */
    private fun befriend(a: UserRec, b: UserRec) = synchronized(Store) { a.friends += b.id; b.friends += a.id }

    /**
     * Adds a pending request from one user to another, stamped with the current time.
     */
    private fun request(from: UserRec, to: UserRec) = synchronized(Store) { Store.requests += FriendRequest(from.id, to.id, nowSeconds()) }

    @Test
    fun homeLoadsMyDataSendsDeviceIdFirebaseRowAndLocationAndOpensSections() {
        val me = user("Mia")
        val home = home(me)
        // The device id arrives after Home starts, so the wait comes first; the id must equal the
        // FirebaseInstanceId token.
        Host.pump { me.deviceId != null }
        assertEquals(FirebaseInstanceId.getInstance().token, me.deviceId)
        assertEquals(me.id, setting.userId)
        assertEquals("Mia", setting.profile.name)
        // Home also writes a Firebase users row carrying the device id and the FirebaseAuth uid.
        val row = firebase("users/${me.id}") as Map<*, *>
        assertEquals(me.deviceId, row["deviceId"])
        assertEquals(FirebaseAuth.getInstance().uid, row["uId"])

        // A simulated GPS fix must reach the server's copy of the user as its latitude and
        // longitude.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.46; longitude = 9.19; time = System.currentTimeMillis() })
        Host.pump { me.latitude == 45.46 }
        assertEquals(9.19, me.longitude!!, 1e-9)

        // Pending shows its title in the toolbar and hides the new-group button, while Chats shows
        // that button, and pressing it starts GroupsChatActivity.
        assertTrue(drawer(home, R.id.nav_pending) is PendingsFragment)
        assertEquals(home.getString(R.string.menu_pending), home.findViewById<TextView>(R.id.titleTop).text)
        assertFalse(visible(home, R.id.newGroupButton))
        assertTrue(drawer(home, R.id.nav_chats) is ChatsFragment)
        home.findViewById<View>(R.id.newGroupButton).performClick()
        assertEquals(GroupsChatActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Two backs from Chats land on Suggestions, and one more back finishes Home.
        home.onBackPressed(); home.onBackPressed(); Host.pump(500)
        assertTrue(content(home) is SuggestionsFragment)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun profileLinkOpensMyProfileAnotherProfileOrWelcomeWhenSignedOut() {
        val me = user("Mia")
        val bob = user("Bob")
        Host.signIn(me)
        // Opens Home from a profile web link whose last path segment is the user id.
        fun open(id: String) = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://social-app.example/profile/$id"))).setup().get()

        // Another user's id starts ProfileActivity with that id, while my own id shows
        // ProfileFragment inside Home instead.
        val started = shadowOf(open(bob.id)).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, started.component!!.className)
        assertEquals(bob.id, started.getStringExtra("userId"))
        val mine = open(me.id)
        Host.pump(500)
        assertTrue(content(mine) is ProfileFragment)
        // With the stored userId cleared, the link sends the user to Welcome and Home finishes.
        setting.userId = ""
        val out = open(bob.id)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)
        assertTrue(out.isFinishing)
    }

    @Test
    fun findFriendsShowsMatchesRankedWithAdRowsOpensACardAndRefreshes() {
        val me = user("Mia")
        // Ann to Eve share 5, 4, 3, 2 and 1 of Mia's five interests, each plus one interest Mia
        // lacks, and the feed ranks them in that order.
        val others = listOf(5, 4, 3, 2, 1).mapIndexed { i, shared ->
            user(listOf("Ann", "Ben", "Cyd", "Dee", "Eve")[i], listOf(101, 102, 201, 202, 301).take(shared) + 404)
        }
        val home = home(me)
        waitFeed(home, "Ann", "Ben", "Cyd", "Dee", "Eve")
        val feed = feed(home)
        // Five people make six items: position 4 is an ad row, which names() skips.
        assertEquals(6, feed.adapter!!.itemCount)
        assertTrue(row(feed, 4).findViewById<View>(R.id.adViewSuggestion) != null)
        // Tapping the first card starts ProfileActivity for Ann.
        row(feed, 0).performClick()
        assertEquals(others[0].id, shadowOf(home).nextStartedActivity.getStringExtra("userId"))

        // Fay shares all five of Mia's interests plus one more; after a refresh with a
        // subscription she ranks right after Ann, and all six items are people, with no ad row.
        user("Fay", listOf(101, 102, 201, 202, 301, 302))
        setting.isHaveSubscription = true
        refresh(home)
        waitFeed(home, "Ann", "Fay", "Ben", "Cyd", "Dee", "Eve")
        assertEquals(6, feed(home).adapter!!.itemCount)
    }

    @Test
    fun emptyMatchesAskForInterestsThenForALanguage() {
        // Mia has no interests and a blanked language; refreshing the feed brings the
        // missing-interests dialog, whose OK opens InterestsFragment.
        val mia = user("Mia", interests = emptyList()).apply { language = "" }
        val home = home(mia)
        refresh(home)
        confirm(home.getString(R.string.missing_interests_stub_title))
        assertTrue(content(home) is InterestsFragment)

        // With five interests but the language left blank, a fresh Home's refresh asks for a
        // language instead, and OK starts EditProfileActivity.
        synchronized(Store) { mia.interests += listOf(101, 102, 103, 104, 201) }
        val home2 = home(mia)
        refresh(home2)
        confirm(home2.getString(R.string.missing_languages_stub_title))
        assertEquals(EditProfileActivity::class.java.name, shadowOf(home2).nextStartedActivity.component!!.className)
    }

    @Test
    fun interestFilterKeepsMatchesWithThePickedInterestUntilCleared() {
        // Against Mia's defaults, Ann and Cyd share two interests and Ben shares one, which gives
        // the order Ann, Cyd, Ben.
        user("Ann", listOf(101, 102))
        user("Ben", listOf(201))
        user("Cyd", listOf(101, 301))
        val home = home(user("Mia"))
        waitFeed(home, "Ann", "Cyd", "Ben")
        // The filter row opens SearchInterestsActivity; typing "roc" narrows its list to Rock, and
        // picking Rock narrows the feed to Ann and Cyd.
        content(home)!!.requireView().findViewById<View>(R.id.filterLayout).performClick()
        val search = Host.follow(home)!!.get() as SearchInterestsActivity
        search.findViewById<EditText>(R.id.filterEditText).setText("roc")
        val list = search.findViewById<RecyclerView>(R.id.interestsContainer)
        assertEquals(listOf("Rock"), names(list, R.id.interestTextView))
        row(list, 0).performClick()
        answer(home, search)
        waitFeed(home, "Ann", "Cyd")
        // While a filter is set, the row reads remove_filter, and tapping it clears the filter at
        // once without opening the search screen.
        assertEquals(home.getString(R.string.remove_filter), content(home)!!.requireView().findViewById<TextView>(R.id.filterText).text)

        content(home)!!.requireView().findViewById<View>(R.id.filterLayout).performClick()
        waitFeed(home, "Ann", "Cyd", "Ben")
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun ageAndLocationFilterAfterTheRewardedAdShowsMatchesInRangeAndPlaceAndUnchangedJustCloses() {
        // Ann and Cyd keep the default place, but Cyd is 60; Ben is 30 but lives elsewhere.
        user("Ann", born = LocalDate.now().minusYears(30))
        user("Ben", lat = 48.85, lng = 2.35, born = LocalDate.now().minusYears(30))
        user("Cyd", born = LocalDate.now().minusYears(60))
        val home = home(user("Mia", lat = 45.46, lng = 9.19))
        waitFeed(home, "Ann", "Cyd", "Ben")
        // Choosing the Rome button and ages 25 to 40, then saving without a subscription, opens
        // the ad offer first.
        content(home)!!.requireView().findViewById<View>(R.id.ageAndLocationFilter).performClick()
        val filterScreen = Host.follow(home)!!
        val filter = filterScreen.get() as AgeAndLocationFilterActivity
        filter.findViewById<View>(R.id.buttonRome).performClick()
        filter.findViewById<RangeSlider>(R.id.slider).values = listOf(25f, 40f)
        textView(filter.window.decorView, filter.getString(R.string.save))!!.performClick()
        val dialog = Host.follow(filter)!!.get() as WatchAdPurchaseDialogActivity
        dialog.findViewById<View>(R.id.buttonWatchAd).performClick()
        // After the ad, the filter screen stays open until its own dialog is accepted, and then it
        // finishes with RESULT_OK.
        answer(filter, dialog)
        assertFalse(filter.isFinishing)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Host.pump(300)
        assertTrue(filter.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // Once its result reaches Home, the feed reloads down to Ann: Ben drops out by place and
        // Cyd by age.
        answer(home, filter)
        filterScreen.pause().stop().destroy()
        waitFeed(home, "Ann")

        // Reopening shows the saved 25 to 40 range; saving it unchanged closes with
        // RESULT_CANCELED and opens no ad offer.
        content(home)!!.requireView().findViewById<View>(R.id.ageAndLocationFilter).performClick()
        val again = Host.follow(home)!!.get() as AgeAndLocationFilterActivity
        assertEquals(listOf(25f, 40f), again.findViewById<RangeSlider>(R.id.slider).values)
        textView(again.window.decorView, again.getString(R.string.save))!!.performClick()
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun profileShowsTheUserSendsARequestAndOpensTheFullAvatar() {
        val me = user("Mia")
        // Bob was born 33 years and 2 days ago, so the header reads "Bob, 33".
        val bob = user("Bob", born = LocalDate.now().minusYears(33).minusDays(2)).apply { userInfo = "I like jazz"; avatar = "http://127.0.0.1/avatar/bob.png" }
        Host.signIn(me)
        val p = profile(bob)
        assertEquals("Bob, 33", p.findViewById<TextView>(R.id.userNameV).text)
        assertEquals("I like jazz", p.findViewById<TextView>(R.id.userBio).text)
        // Sending a request swaps the friendzone button for the pending one and stores a request
        // from Mia to Bob.
        p.findViewById<View>(R.id.friendzoneButton).performClick()
        Host.pump(2500) { visible(p, R.id.pendingButton) }
        assertTrue(visible(p, R.id.pendingButton))
        assertTrue(Store.request(me.id, bob.id) != null)
        assertFalse(visible(p, R.id.friendzoneButton))

        // Tapping the avatar opens FullImageActivity with Bob's avatar URL as its extra.
        p.findViewById<View>(R.id.userAvatar).performClick()
        val full = Host.follow(p)!!.get()
        assertTrue(full is FullImageActivity)
        assertEquals(bob.avatar, full.intent.getStringExtra("avatar"))
    }

    @Test
    fun acceptingAReceivedRequestMakesFriendsWithAChatThatOpensAndDenyingDropsIt() {
        val me = user("Mia")
        val bob = user("Bob")
        val cyd = user("Cyd")
        // Bob and Cyd have both asked Mia; Bob's request is accepted and Cyd's is denied.
        request(bob, me)
        request(cyd, me)
        Host.signIn(me)
        val p = profile(bob)
        assertTrue(visible(p, R.id.friendButtons))
        // Accepting shows the chat button, makes the two friends, and creates one chat holding
        // exactly the two of them.
        p.findViewById<View>(R.id.acceptButton).performClick()
        Host.pump(4000) { visible(p, R.id.chatButton) }
        assertTrue(visible(p, R.id.chatButton))
        assertTrue(Store.areFriends(me, bob))
        val chat = Store.chats.values.single()
        assertEquals(setOf(me.id, bob.id), chat.members.toSet())
        Host.pump(1000)
        // The chat button opens ChatActivity on that chat's firebaseId.
        p.findViewById<View>(R.id.chatButton).performClick()
        val open = shadowOf(p).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(chat.firebaseId, open.getStringExtra("firebaseId"))

        val q = profile(cyd)
        // Denying removes Cyd's request and brings back the friendzone button; no chat is created,
        // so Store still holds one.
        q.findViewById<View>(R.id.denyButton).performClick()
        Host.pump(2500) { visible(q, R.id.friendzoneButton) }
        assertTrue(visible(q, R.id.friendzoneButton))
        assertNull(Store.request(cyd.id, me.id))
        assertFalse(Store.areFriends(me, cyd))
        assertEquals(1, Store.chats.size)
    }

    @Test
    fun unfriendAndBlockLeaveOnlyTheChatWithThatUserAndReportIsStored() {
        val me = user("Mia")
        val bob = user("Bob")
        val cyd = user("Cyd")
        val dee = user("Dee")
        // Mia is friends with all three and has a one-to-one chat with each; the Cyd chat is dated
        // 60 seconds after the others.
        listOf(bob, cyd, dee).forEach { befriend(me, it) }
        val withBob = chat(me, bob)
        val withDee = chat(me, dee)
        val withCyd = chat(me, cyd, createdAt = nowSeconds() + 60)
        // Mia is put into the Bob chat's Firebase participants so that her removal can be checked.
        FirebaseDatabase.getInstance().getReference("chats/${withBob.firebaseId}/participants/${me.id}").setValue("Mia")
        Host.signIn(me)

        val p = profile(bob)
        Host.pump(500)
        // With the server stopped, unfriending leaves the profile open and the Firebase entry in
        // place.
        ApiServer.stop()
        option(p, R.id.menu_unfriend)
        Host.pump(1500)
        assertFalse(p.isFinishing)
        assertNotNull(firebase("chats/${withBob.firebaseId}/participants/${me.id}"))
        // Once the server is back, unfriending finishes the profile, leaves Bob alone in their
        // chat, removes Mia's Firebase entry, keeps Mia in the Cyd chat, and sets fromUnfriend.
        ApiServer.start(Host.port)
        option(p, R.id.menu_unfriend)
        Host.pump { p.isFinishing }
        Host.pump(500)
        assertFalse(Store.areFriends(me, bob))
        assertEquals(listOf(bob.id), withBob.members)
        assertNull(firebase("chats/${withBob.firebaseId}/participants/${me.id}"))
        assertTrue(me.id in withCyd.members)
        assertTrue(setting.fromUnfriend)

        val q = profile(dee)
        Host.pump(500)
        // Blocking Dee likewise finishes the profile, adds Dee to Mia's blocked list, and leaves
        // Dee alone in their chat, while the Cyd chat keeps Mia.
        option(q, R.id.menu_block)
        Host.pump { q.isFinishing }
        Host.pump(500)
        assertTrue(dee.id in me.blocked)
        assertEquals(listOf(dee.id), withDee.members)
        assertTrue(me.id in withCyd.members)

        val r = profile(cyd)
        // Reporting Cyd stores one report about Cyd with the comment REPORT and shows the
        // report_sended toast.
        option(r, R.id.menu_report)
        Host.pump { Store.reports.isNotEmpty() }
        assertEquals(listOf(cyd.id to "REPORT"), Store.reports.map { it.about to it.comment })
        Host.pump(500)
        assertEquals(app.getString(R.string.report_sended), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pendingTabsListReceivedAndSentAndAnswerFromTheList() {
        val me = user("Mia")
        val bob = user("Bob")
        val cyd = user("Cyd")
        val dee = user("Dee")
        // Mia has received requests from Bob, Cyd and Eve and has sent one to Dee.
        request(bob, me)
        request(cyd, me)
        request(me, dee)
        val eve = user("Eve")
        request(eve, me)
        val home = home(me)
        val pendings = drawer(home, R.id.nav_pending) as PendingsFragment
        val pager = pendings.requireView().findViewById<ViewPager>(R.id.viewPager)
        // Reads a tab's list through the pager adapter's fragment for that position: tab 0 holds
        // received requests and tab 1 sent ones.
        fun tab(i: Int) = ((pager.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(i) as PendingFragment)
            .requireView().findViewById<RecyclerView>(R.id.itemsBody)
        fun tabNames(i: Int) = names(tab(i), R.id.pendingUserName).toSet()
        Host.pump { tab(0).adapter?.itemCount == 3 && tab(1).adapter?.itemCount == 1 }
        assertEquals(setOf("Bob", "Cyd", "Eve"), tabNames(0))
        assertEquals(setOf("Dee"), tabNames(1))
        // Rows for sent requests hide their buttons.
        assertEquals(View.GONE, row(tab(1), 0).findViewById<View>(R.id.buttonsBody).visibility)

        // Finds a received row by name among the first three positions, binding each one to read
        // it.
        fun rowOf(name: String) = row(tab(0), (0..2).first { row(tab(0), it).findViewById<TextView>(R.id.pendingUserName).text == name })
        // Accepting Bob and Cyd leaves Eve alone in the tab and creates one chat for each accepted
        // pair.
        rowOf("Bob").findViewById<View>(R.id.acceptPendingButton).performClick()
        rowOf("Cyd").findViewById<View>(R.id.acceptPendingButton).performClick()
        Host.pump { tab(0).adapter?.itemCount == 1 && Store.chats.size == 2 }
        assertEquals(setOf("Eve"), tabNames(0))
        assertTrue(Store.areFriends(me, bob) && Store.areFriends(me, cyd))
        assertEquals(setOf(setOf(me.id, bob.id), setOf(me.id, cyd.id)), synchronized(Store) { Store.chats.values.map { it.members.toSet() }.toSet() })
        // Closing Eve's request removes it without making friends, and the emptied tab shows
        // no_pending.
        row(tab(0), 0).findViewById<View>(R.id.closePendingButton).performClick()
        Host.pump { (tab(0).parent as View).findViewById<View>(R.id.no_pending).visibility == View.VISIBLE }
        assertNull(Store.request(eve.id, me.id))
        assertFalse(Store.areFriends(me, eve))
    }

    @Test
    fun myProfileShowsMyDataAndInterestsAndOpensTheEditors() {
        // Ten interests and a birth date 28 years ago give the header "Mia, 28".
        val me = user("Mia", interests = listOf(101, 102, 103, 104, 201, 202, 203, 204, 301, 302), born = LocalDate.now().minusYears(28))
        me.userInfo = "Hello"
        val home = home(me)
        val mine = drawer(home, R.id.nav_profile) as ProfileFragment
        val view = mine.requireView()
        assertEquals("Mia, 28", view.findViewById<TextView>(R.id.userName).text)
        assertEquals("Hello", view.findViewById<TextView>(R.id.userBio).text)
        assertEquals("English", view.findViewById<TextView>(R.id.userLanguage).text)
        // The grid shows 8 of the 10 interests until the arrow expands it to all 10.
        val grid = view.findViewById<android.widget.GridView>(R.id.interestsGridView)
        assertEquals(8, grid.adapter.count)
        view.findViewById<View>(R.id.arrowDown).performClick()
        assertEquals(10, grid.adapter.count)

        // The profile button starts EditProfileActivity with fromProfile set to true; the
        // interests button swaps in InterestsFragment.
        view.findViewById<View>(R.id.profileButton).performClick()
        val edit = shadowOf(home).nextStartedActivity
        assertEquals(EditProfileActivity::class.java.name, edit.component!!.className)
        assertTrue(edit.getBooleanExtra("fromProfile", false))
        view.findViewById<View>(R.id.interestsButton).performClick()
        Host.pump(500)
        assertTrue(content(home) is InterestsFragment)
    }

    @Test
    fun myInterestsNeedFiveAreSavedAndChangeTheMatches() {
        // Mia starts with four interests; Ann shares two of them and Bob shares none.
        val me = user("Mia", interests = listOf(101, 102, 103, 104))
        user("Ann", listOf(101, 102))
        user("Bob", listOf(401, 402, 403))
        val home = home(me)
        val fragment = drawer(home, R.id.nav_interests) as InterestsFragment
        val view = fragment.requireView()
        val categories = view.findViewById<RecyclerView>(R.id.interestsRecycler)
        assertTrue(names(categories, R.id.interestTxt).containsAll(listOf("Music", "Sports", "Food", "Travel")))
        // Searching "trav" and tapping Travel shows its four sub-interests, and done stays hidden
        // while Mia has only four interests.
        view.findViewById<EditText>(R.id.searchTxt).setText("trav")
        Host.pump(300)
        val travel = (0 until categories.adapter!!.itemCount).first { row(categories, it).findViewById<TextView>(R.id.interestTxt).text == "Travel" }
        row(categories, travel).performClick()
        Host.pump(300)
        val subs = view.findViewById<RecyclerView>(R.id.subInterestsRecycler)
        assertEquals(setOf("Hiking", "Camping", "Road trips", "Photography"), names(subs, R.id.interestTxt).toSet())
        assertFalse(view.findViewById<View>(R.id.doneButton).visibility == View.VISIBLE)
        // Three picks bring her to seven, and leaving the sub-list with the category button then
        // shows done.
        listOf("Hiking", "Camping", "Road trips").forEach { n ->
            row(subs, (0 until subs.adapter!!.itemCount).first { row(subs, it).findViewById<TextView>(R.id.interestTxt).text == n })
                .findViewById<View>(R.id.interestLayout).performClick()
        }
        view.findViewById<View>(R.id.categoryButton).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.doneButton).visibility)
        // A save with the server stopped keeps the interests screen and re-enables done.
        ApiServer.stop()
        view.findViewById<View>(R.id.doneButton).performClick()
        Host.pump(2000)
        assertTrue(content(home) is InterestsFragment)
        assertTrue(view.findViewById<View>(R.id.doneButton).isEnabled)
        // With the server back, saving opens Suggestions, the server holds the seven ids, and
        // Setting's interests include 401; Bob, with three shared, now ranks above Ann, with two.
        ApiServer.start(Host.port)
        view.findViewById<View>(R.id.doneButton).performClick()
        Host.pump(5000) { content(home) is SuggestionsFragment }
        assertEquals(listOf(101, 102, 103, 104, 401, 402, 403).sorted(), me.interests.sorted())
        assertTrue(setting.interests.contains("401"))
        waitFeed(home, "Bob", "Ann")
    }

    @Test
    fun homeSignsOutToWelcomeWhenTheServerNoLongerKnowsTheToken() {
        val me = user("Mia")
        Host.signIn(me)
        // Emptying Store.tokens makes the signed-in token unknown; Home then finishes, starts
        // Welcome, and clears the stored token.
        synchronized(Store) { Store.tokens.clear() }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Host.pump { home.isFinishing }
        assertEquals(WelcomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals("", setting.token)
    }

    @Test
    fun profileWithoutInterestsStillOffersARequestAndAFailedAcceptMakesNoChat() {
        val me = user("Mia")
        // Bob has no interests, yet his profile still offers the friendzone button, and the
        // request is stored.
        val bob = user("Bob", interests = emptyList())
        val cyd = user("Cyd")
        request(cyd, me)
        Host.signIn(me)
        val p = profile(bob)
        assertTrue(visible(p, R.id.friendzoneButton))
        p.findViewById<View>(R.id.friendzoneButton).performClick()
        Host.pump { synchronized(Store) { Store.request(me.id, bob.id) } != null }

        val q = profile(cyd)
        // Cyd's request is withdrawn in Store after the profile has loaded, so accepting closes
        // the profile without a friendship or a chat.
        synchronized(Store) { Store.requests.removeAll { it.from == cyd.id } }
        q.findViewById<View>(R.id.acceptButton).performClick()
        Host.pump(1500)
        assertTrue(q.isFinishing)
        assertTrue(Store.chats.isEmpty())
        assertFalse(Store.areFriends(me, cyd))

        val dee = user("Dee")
        request(dee, me)
        val r = profile(dee)
        // With the server stopped, a failed accept re-enables both the accept and deny buttons and
        // makes no friendship.
        ApiServer.stop()
        r.findViewById<View>(R.id.acceptButton).performClick()
        Host.pump(1500)
        assertTrue(r.findViewById<View>(R.id.acceptButton).isEnabled && r.findViewById<View>(R.id.denyButton).isEnabled)
        assertFalse(Store.areFriends(me, dee))
    }

    @Test
    fun filterSavesAtOnceForSubscribersAndStaysUnsavedWhenTheAdOfferIsClosed() {
        val home = home(user("Mia"))
        // Opens the filter from Home, picks the Paris button and presses save.
        fun openFilter(): AgeAndLocationFilterActivity {
            content(home)!!.requireView().findViewById<View>(R.id.ageAndLocationFilter).performClick()
            return (Host.follow(home)!!.get() as AgeAndLocationFilterActivity).also {
                it.findViewById<View>(R.id.buttonParis).performClick()
                textView(it.window.decorView, it.getString(R.string.save))!!.performClick()
            }
        }
        val filter = openFilter()
        val offer = Host.follow(filter)!!.get() as WatchAdPurchaseDialogActivity
        // Closing the ad offer leaves the filter open with nothing saved.
        offer.findViewById<View>(R.id.closeButton).performClick()
        answer(filter, offer)
        assertFalse(filter.isFinishing)
        assertFalse(setting.filterAgeAndLocation.isFilled == true)

        // With a subscription, save finishes at once with RESULT_OK and starts no offer, and
        // Setting holds the latitude of the Paris choice.
        setting.isHaveSubscription = true
        val paid = openFilter()
        assertTrue(paid.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)
        assertNull(shadowOf(paid).nextStartedActivity)
        assertEquals(48.8566, setting.filterAgeAndLocation.latitude!!, 1e-9)
    }
}
