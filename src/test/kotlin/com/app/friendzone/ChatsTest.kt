/*
 * Robolectric tests of the chat screens: the chats list, a room's messages and options, creating
 * and editing groups, and push notifications with their taps. Each test boots Host, signs up Ann,
 * Bob, Cy and Dee, makes the last three Ann's friends and signs in as Ann. It then builds chats
 * straight into Store and drives the activities through their views, waiting on Host.pump for
 * asynchronous work. Results are read back from the views, from Store under its lock, from
 * Firebase paths and from the Setting values the app writes. Steps taken as Bob switch the
 * signed-in user with Host.signIn.
 */
package com.app.friendzone

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import apiserver.ChatRec
import apiserver.Store
import apiserver.UserRec
import apiserver.newId
import com.app.friendzone.activities.ChatActivity
import com.app.friendzone.activities.GroupsChatActivity
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.NotificationActivity
import com.app.friendzone.activities.ProfileActivity
import com.app.friendzone.model.ChatFirebaseRow
import com.app.friendzone.model.MyChats
import com.app.friendzone.model.User
import com.app.friendzone.services.MessagingService
import com.app.friendzone.utils.Setting
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.RemoteMessage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new Setting over the application is built on each access rather than kept in a field.
     */
    private val setting get() = Setting(app)
    /**
     * The four accounts are made again in setUp before every test, so these lateinit fields are
     * always filled when a test body runs.
     */
    private lateinit var ann: UserRec
    private lateinit var bob: UserRec
    private lateinit var cy: UserRec
    private lateinit var dee: UserRec

    @Before
    fun setUp() {
        Host.boot()
        ann = Host.account("ann@mail.test", "Ann"); bob = Host.account("bob@mail.test", "Bob")
        cy = Host.account("cy@mail.test", "Cy"); dee = Host.account("dee@mail.test", "Dee")
        // Friendship is written on both sides under the Store lock, but only between Ann and each
        // other user; Bob, Cy and Dee are not friends of one another, which is why the add-members
        // picker in the rename test offers only Dee.
        synchronized(Store) { listOf(bob, cy, dee).forEach { ann.friends += it.id; it.friends += ann.id } }
        // Ann is the signed-in user by default; steps that act as Bob call Host.signIn again and
        // switch back afterwards.
        Host.signIn(ann)
    }

    /**
     * Files a new chat in Store.chats, keyed by its firebaseId, with members in the order given
     * and no image. The info != null argument means only chats given info are the ones these tests
     * treat as groups, titled by that info, e.g. chat(ann, bob, cy, info = "Trip").
     */
    private fun chat(vararg users: UserRec, info: String? = null) = synchronized(Store) {
        ChatRec(newId(), "r" + System.nanoTime(), users.map { it.id }.toMutableList(), info, null, info != null, 0)
            .also { Store.chats[it.firebaseId] = it }
    }

    /** The room as the chats list opens it for [me]. */
    private fun room(c: ChatRec, me: UserRec): ActivityController<ChatActivity> {
        // Each participant is sent with the display name held in Store, so a one-to-one room can
        // be titled with the other member's name.
        val users = ArrayList(c.members.map { id -> User(id).apply { name = Store.users[id]!!.name } })
        // The other member is the first id that isn't me; first() throws when nobody else is in
        // the chat, so rooms are only opened for chats with at least two members.
        val other = users.first { it._id != me.id }
        // Group rooms take the group's info as roomName and also get a MyChats extra; one-to-one
        // rooms take the other member's id as userId and name as roomName, so Ann opening
        // chat(ann, bob) sees "Bob".
        val intent = Intent(app, ChatActivity::class.java).putExtra("firebaseId", c.firebaseId)
            .putExtra("participants", users).putExtra("userId", if (c.isGroup) "" else other._id)
            .putExtra("roomName", if (c.isGroup) c.info else other.name)
        if (c.isGroup) intent.putExtra("group", MyChats(c.id, c.firebaseId,
            ArrayList(c.members), c.info, users, c.image, null, null, true))
        // setup() drives the activity through create, start and resume, so the room is on screen
        // when returned, though its messages still arrive asynchronously.
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
    }

    /**
     * Text of the given view id in each laid-out child, in screen order, with null for a child
     * that lacks that view; only attached children are read, not every adapter item.
     */
    private fun rows(rv: RecyclerView, id: Int) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView?>(id)?.text?.toString() }

    /**
     * The room's message texts in display order.
     */
    private fun messages(a: Activity) = rows(a.findViewById(R.id.messagesRecyclerView), R.id.message)

    /**
     * Reads a Firebase value once. The "unread" marker stands apart from null, which an absent
     * path yields, so the pump ends as soon as onDataChange has stored anything.
     */
    private fun db(path: String): Any? {
        var value: Any? = "unread"
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        Host.pump(1000) { value != "unread" }
        return value
    }

    /** A push without "room" takes the clock's millisecond as its notification id; as on a device, the next push comes in a later one. */
    private fun push(vararg data: Pair<String, String>) {
        // Each push goes to a MessagingService instance set up by Robolectric, with the pairs
        // passed as the message's data map.
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))
        val sent = System.currentTimeMillis()
        // Spins in 1 ms sleeps until the clock moves on: a push at millisecond 1000 returns once
        // the clock reads 1001.
        while (System.currentTimeMillis() == sent) Thread.sleep(1)
    }

    /**
     * Shadow of the system NotificationManager, fetched on each read so it covers every push so
     * far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Presses the positive button of the newest dialog, which must be an androidx AlertDialog for
     * the cast to succeed.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Opens the room's popup from its options view and fires the menu listener with the item
     * directly; no dialog is answered here, so callers confirm it themselves.
     */
    private fun option(a: ChatActivity, item: Int) {
        a.findViewById<View>(R.id.optionsMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    @Test
    fun chatsListShowsMyChatsFiltersByNameReloadsOnPushAndOpensTheRoom() {
        // Three chats: a one-to-one with Bob, the Trip group, and one holding only Ann.
        chat(ann, bob)
        val trip = chat(ann, bob, cy, info = "Trip")
        val lonely = chat(ann)
        // Trip's unread counter is stored as 2 in Setting, keyed by its firebaseId, before the
        // list loads.
        setting.setInt(trip.firebaseId, 2)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens the chats section through the drawer menu; rv looks the list up afresh on every
        // call, so it finds the current list after the section is left and reopened below.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_chats, 0)
        val rv = { home.findViewById<RecyclerView>(R.id.chatsRecyclerView) }
        Host.pump { rv()?.childCount == 3 }
        // Bob's chat is titled by the other member, the group by its info, and the third row has
        // no chatName text; after the load, the single-member chat is gone from Store.
        assertEquals(setOf("Bob", "Trip", null), rows(rv(), R.id.chatName).toSet())
        // The counter is taken from the row at the same index as "Trip" in the name column, and it
        // reads the 2 stored above.
        assertEquals("2", rows(rv(), R.id.chatCounter)[rows(rv(), R.id.chatName).indexOf("Trip")])
        assertFalse(synchronized(Store) { lonely.firebaseId in Store.chats })

        val search = home.findViewById<EditText>(R.id.search_et)
        // Search matches member names: "cy" keeps only Trip, which holds Cy, while "ann" empties
        // the list even though Ann is in every chat, and clearing the text brings back all three.
        search.setText("cy"); Host.pump(300)
        assertEquals(listOf("Trip"), rows(rv(), R.id.chatName))
        search.setText("ann"); Host.pump(300)
        assertEquals(0, rv().childCount)
        search.setText(""); Host.pump(300)
        assertEquals(3, rv().childCount)
        // Going to settings and pressing back must show the chats list again with all three rows
        // reloaded.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        Host.pump(500)
        home.onBackPressed()
        Host.pump { rv()?.childCount == 3 }
        assertEquals(setOf("Bob", "Trip", null), rows(rv(), R.id.chatName).toSet())

        // A push for a room the list hasn't shown yet makes the list reload and gain a fourth row
        // named after Dee.
        val withDee = chat(ann, dee)
        push("room" to withDee.firebaseId, "text" to "Hi", "sender" to "Dee")
        Host.pump { rv().childCount == 4 }
        assertTrue("Dee" in rows(rv(), R.id.chatName))

        // Opening Trip from the list starts ChatActivity, reached with Host.follow, and resets
        // Trip's unread counter from 2 to 0.
        rv().getChildAt(rows(rv(), R.id.chatName).indexOf("Trip")).performClick()
        val room = Host.follow(home)!!.get() as ChatActivity
        assertEquals("Trip", room.findViewById<TextView>(R.id.roomName).text.toString())
        assertEquals(0, setting.getInt(trip.firebaseId))
    }

    @Test
    fun messagesReachBothParticipantsWithTheirTimesAndTheServerHearsOfTheLast() {
        val c = chat(ann, bob)
        // Bob's earlier message is written straight into Firebase with a server timestamp before
        // Ann's room opens, so the room must load it from the database.
        FirebaseDatabase.getInstance().getReference("chats/${c.firebaseId}/messages").push()
            .setValue(ChatFirebaseRow(ServerValue.TIMESTAMP, "Earlier", bob.id, "", "Bob", ""))
        val a = room(c, ann).get()
        Host.pump { messages(a).size == 1 }
        assertEquals(listOf("Earlier"), messages(a))
        assertEquals("Bob", a.findViewById<TextView>(R.id.roomName).text.toString())
        // The send button is the second child of the input's parent; pressing it with an empty
        // field must add no message.
        val sendButton = (a.findViewById<View>(R.id.messageTxt).parent as ViewGroup).getChildAt(1)
        sendButton.performClick(); Host.pump(300)
        assertEquals(1, messages(a).size)

        // Sending through the keyboard action shows the text with its first letter capitalised,
        // "hello bob" as "Hello bob", empties the field, and makes the server record Ann as
        // lastMessageBy.
        a.findViewById<EditText>(R.id.messageTxt).apply { setText("hello bob"); onEditorAction(EditorInfo.IME_ACTION_SEND) }
        Host.pump { messages(a).size == 2 && synchronized(Store) { c.lastMessageBy } != null }
        assertEquals(listOf("Earlier", "Hello bob"), messages(a))
        assertEquals("", a.findViewById<EditText>(R.id.messageTxt).text.toString())
        assertEquals(ann.id, synchronized(Store) { c.lastMessageBy })

        // Bob signs in and opens his own room on the same chat; he sees both messages, and the
        // room is titled with Ann's name.
        Host.signIn(bob)
        val b = room(c, bob).get()
        Host.pump { messages(b).size == 2 }
        assertEquals(listOf("Earlier", "Hello bob"), messages(b))
        assertEquals("Ann", b.findViewById<TextView>(R.id.roomName).text.toString())
        b.findViewById<EditText>(R.id.messageTxt).setText("hi Ann")
        (b.findViewById<View>(R.id.messageTxt).parent as ViewGroup).getChildAt(1).performClick()
        // Ann is signed in again before the wait; her room, still open, must receive Bob's reply
        // as the third message while the server's lastMessageBy becomes Bob.
        Host.signIn(ann)
        Host.pump { messages(a).size == 3 && synchronized(Store) { c.lastMessageBy } == bob.id }
        val list = a.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        assertEquals("Hi Ann", messages(a)[2])
        // The reply from Bob at position 2 uses view type 1, and every message time reads as two
        // digits, a colon and two digits.
        assertEquals(1, list.adapter!!.getItemViewType(2))
        assertTrue(rows(list, R.id.createdAt).all { it!!.matches(Regex("\\d\\d:\\d\\d")) })
        // Both participants end up in the chat's Firebase participants map, each id mapped to a
        // display name.
        assertEquals(mapOf(ann.id to "Ann", bob.id to "Bob"), db("chats/${c.firebaseId}/participants"))
    }

    @Test
    fun roomOptionsReportUnfriendAndBlockTheOtherMember() {
        val withBob = chat(ann, bob)
        val a = room(withBob, ann).get()
        Host.pump(500)
        // Report asks for confirmation, then shows the report_sended toast and stores exactly one
        // report, about Bob.
        option(a, R.id.menu_report); confirm()
        Host.pump { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.report_sended), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(bob.id), synchronized(Store) { Store.reports.map { it.about } })

        // Unfriending removes Ann from the chat and Bob from her friends, and Firebase
        // participants keep only Bob.
        option(a, R.id.menu_unfriend); confirm()
        Host.pump { synchronized(Store) { ann.id !in withBob.members } }
        assertFalse(synchronized(Store) { bob.id in ann.friends || ann.id in withBob.members })
        assertEquals(mapOf(bob.id to "Bob"), db("chats/${withBob.firebaseId}/participants"))

        // Block is tried on a fresh chat with Cy and must add Cy to Ann's blocked list.
        val c = room(chat(ann, cy), ann).get()
        Host.pump(500)
        option(c, R.id.menu_block); confirm()
        Host.pump { synchronized(Store) { cy.id in ann.blocked } }
        assertTrue(synchronized(Store) { cy.id in ann.blocked })

        // In a group room the options popup holds only the settings item: no report, unfriend or
        // block.
        val g = room(chat(ann, bob, cy, info = "Trip"), ann).get()
        g.findViewById<View>(R.id.optionsMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf(R.id.menu_settings), (0 until menu.size()).map { menu.getItem(it).itemId })
    }

    @Test
    fun groupIsCreatedFromTwoOrMoreFriendsWithAName() {
        // The picker lists Ann's three friends; name() finds a row by its displayed name.
        val groups = Robolectric.buildActivity(GroupsChatActivity::class.java).setup().get()
        val rv = groups.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        Host.pump { rv.childCount == 3 }
        val name = { n: String -> rv.getChildAt(rows(rv, R.id.name).indexOf(n)) }
        val save = groups.findViewById<View>(R.id.saveGroup)
        name("Bob").performClick()
        groups.findViewById<EditText>(R.id.groupName).setText("Hike")
        // One picked friend with a name set is refused with the no_enough_members toast.
        save.performClick()
        assertEquals(app.getString(R.string.no_enough_members), ShadowToast.getTextOfLatestToast())
        name("Dee").performClick()
        groups.findViewById<EditText>(R.id.groupName).setText("")
        // With two friends picked and the name cleared, the refusal is write_group_name, and still
        // no chat exists.
        save.performClick()
        assertEquals(app.getString(R.string.write_group_name), ShadowToast.getTextOfLatestToast())
        assertTrue(synchronized(Store) { Store.chats.isEmpty() })

        groups.findViewById<EditText>(R.id.groupName).setText("Hike")
        // With Bob, Dee and a name, the group is saved and the screen finishes; members are Ann
        // first, then the picks in the order tapped.
        save.performClick()
        Host.pump { groups.isFinishing }
        val group = synchronized(Store) { Store.chats.values.single() }
        assertEquals(listOf(ann.id, bob.id, dee.id), group.members)
        assertEquals("Hike", group.info)
        assertTrue(group.isGroup && groups.isFinishing)
    }

    @Test
    fun groupScreenOffersNoSaveWithoutFriendsAndClosesOnARefusedToken() {
        // With Ann's friend list emptied, the screen shows the no-friends text and hides save.
        synchronized(Store) { ann.friends.clear() }
        val lonely = Robolectric.buildActivity(GroupsChatActivity::class.java).setup().get()
        Host.pump { lonely.findViewById<View>(R.id.noFriendsTxt).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, lonely.findViewById<View>(R.id.noFriendsTxt).visibility)
        assertTrue(lonely.findViewById<View>(R.id.saveGroup).visibility != View.VISIBLE)
        // A token the server doesn't recognise makes the screen finish and sets isMustLogout.
        setting.token = "refused"
        val refused = Robolectric.buildActivity(GroupsChatActivity::class.java).setup().get()
        Host.pump { refused.isFinishing }
        assertTrue(refused.isFinishing && setting.isMustLogout)
    }

    @Test
    fun groupIsRenamedGetsMembersAndAPictureAndIsLeft() {
        val trip = chat(ann, bob, cy, info = "Trip")
        val roomCtl = room(trip, ann)
        val room = roomCtl.get()
        // Tapping the group title opens GroupsChatActivity for this group, listing its three
        // members.
        room.findViewById<View>(R.id.roomName).performClick()
        val groups = Host.follow(room)!!.get() as GroupsChatActivity
        val members = groups.findViewById<RecyclerView>(R.id.membersRecyclerView)
        Host.pump { members.childCount == 3 }

        // Both the NEXT and DONE editor actions are sent, and the name must be saved as Trip 2.
        groups.findViewById<EditText>(R.id.groupName).apply { setText("Trip 2"); onEditorAction(EditorInfo.IME_ACTION_NEXT); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        Host.pump { synchronized(Store) { trip.info } == "Trip 2" }
        assertEquals("Trip 2", synchronized(Store) { trip.info })
        // Pausing and resuming the room refreshes its title, which matches the copy kept in
        // Setting under "group_" plus the firebaseId.
        roomCtl.pause().resume()
        assertEquals("Trip 2", room.findViewById<TextView>(R.id.roomName).text.toString())
        assertEquals("Trip 2", setting.getString("group_${trip.firebaseId}"))

        // The second child of the members title opens the friends picker, which offers only Dee,
        // the one friend not yet in the group; saving appends Dee after the existing members.
        groups.findViewById<ViewGroup>(R.id.membersTitle).getChildAt(1).performClick()
        val friends = groups.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        Host.pump(500) { friends.childCount > 0 }
        assertEquals(listOf("Dee"), rows(friends, R.id.name))
        friends.getChildAt(0).performClick()
        groups.findViewById<View>(R.id.saveGroup).performClick()
        Host.pump { synchronized(Store) { dee.id in trip.members } }
        assertEquals(listOf(ann.id, bob.id, cy.id, dee.id), synchronized(Store) { trip.members.toList() })

        // A new name is typed but not confirmed, so the picture upload below must save it as well.
        groups.findViewById<EditText>(R.id.groupName).setText("Trip 3")
        val picUri = Host.galleryPicture("pic.png")
        // Item 1 of the avatar dialog starts a pick for a result; answering it with a gallery Uri
        // leads to CropImageActivity, whose own result is then handed back to the group screen.
        groups.findViewById<View>(R.id.mAvatar).performClick()
        val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        items.performItemClick(null, 1, 1)
        val pick = shadowOf(groups).nextStartedActivityForResult
        shadowOf(groups).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picUri))
        val crop = Host.follow(groups)!!.get() as CropImageActivity
        shadowOf(groups).receiveResult(Intent(groups, CropImageActivity::class.java), shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The upload sets an image URL containing "/avatar/", the typed name Trip 3 is saved too,
        // and the loading view ends up GONE.
        Host.pump(5000) { synchronized(Store) { trip.image } != null }
        assertTrue(synchronized(Store) { trip.image }!!.contains("/avatar/"))
        Host.pump { synchronized(Store) { trip.info } == "Trip 3" }
        assertEquals("Trip 3", synchronized(Store) { trip.info })
        assertEquals(View.GONE, groups.findViewById<View>(R.id.mLoading).visibility)
        val picked = synchronized(Store) { trip.image }
        // Item 0 is answered with a 40x30 bitmap in the "data" extra, which must replace the image
        // without closing the screen.
        groups.findViewById<View>(R.id.mAvatar).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        shadowOf(groups).receiveResult(shadowOf(groups).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        Host.pump(5000) { synchronized(Store) { trip.image } != picked }
        assertTrue(synchronized(Store) { trip.image } != picked && !groups.isFinishing)

        // The first child of the bottom layout leaves the group: the screen finishes, Ann leaves
        // the members, the open room finishes on its next resume, and Firebase keeps only Bob and
        // Cy.
        groups.findViewById<ViewGroup>(R.id.bottomLayout).getChildAt(0).performClick()
        Host.pump { groups.isFinishing }
        assertFalse(synchronized(Store) { ann.id in trip.members })
        roomCtl.pause().resume()
        assertTrue(room.isFinishing)
        assertEquals(mapOf(bob.id to "Bob", cy.id to "Cy"), db("chats/${trip.firebaseId}/participants"))
    }

    @Test
    fun pushesPostNotificationsAndCountUnreadExceptForTheOpenRoomOrWhenSwitchedOff() {
        // Two friend pushes post two notifications, whose texts name Bob as the sender and Cy as
        // the one who accepted.
        push("notification_id" to "friendRequest", "_id" to bob.id, "user_name" to "Bob")
        push("notification_id" to "friendRequestAccepted", "_id" to cy.id, "user_name" to "Cy")
        assertEquals(setOf("Bob sent you a friend request", "Cy accepted your friend request"),
            notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }.toSet())

        val trip = chat(ann, bob, cy, info = "Trip")
        // The room is built here, yet the pushes below still notify; only the task list set
        // further down stops them.
        room(trip, ann)
        push("room" to trip.firebaseId, "text" to "one", "sender" to "Bob")
        push("room" to trip.firebaseId, "text" to "two", "sender" to "Cy")
        // Both room pushes use notification id 121212, so the second replaces the first: its text
        // is "two", and its big title joins the group name, the last sender and the count.
        val n = notifications.getNotification(121212)
        assertEquals("two", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Trip - Cy · 2 new messages", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString())
        // After the four pushes, Trip's counter and unreadNotifications both read 2.
        assertEquals(2, setting.getInt(trip.firebaseId))
        assertEquals(2, setting.unreadNotifications)

        // With notifications cleared and ChatActivity reported as the top task, a room push posts
        // nothing and leaves the unread total at 2.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName(app, ChatActivity::class.java)
        }))
        push("room" to trip.firebaseId, "text" to "three", "sender" to "Bob")
        assertEquals(0, notifications.size())
        assertEquals(2, setting.unreadNotifications)

        // With notifications switched off in Setting, neither kind of push posts anything, and the
        // unread total still reads 2.
        setting.notification = false
        push("notification_id" to "friendRequest", "_id" to dee.id, "user_name" to "Dee")
        push("room" to chat(ann, dee).firebaseId, "text" to "four", "sender" to "Dee")
        assertEquals(0, notifications.size())
        assertEquals(2, setting.unreadNotifications)
    }

    @Test
    fun tappingANotificationOpensTheProfileTheChatOrTheRoom() {
        // Ann also has a one-to-one with Bob, and the Trip group holds Cy, so the accepted tap
        // must pick the one-to-one chat with Cy out of three chats.
        chat(ann, bob)
        val withCy = chat(ann, cy)
        val trip = chat(ann, bob, cy, info = "Trip")
        push("notification_id" to "friendRequest", "_id" to dee.id, "user_name" to "Dee")
        push("notification_id" to "friendRequestAccepted", "_id" to cy.id, "user_name" to "Cy")
        push("room" to trip.firebaseId, "text" to "one", "sender" to "Bob")
        // Each notification's PendingIntent is unwrapped to the Intent it would send; tap launches
        // Home with the intent whose type extra matches and returns whatever Home starts next.
        val taps = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        val tap = { type: String -> Host.follow(Robolectric.buildActivity(HomeActivity::class.java, taps.first { it.getStringExtra("type") == type }).setup().get())!!.get() }

        val request = tap("friendRequest") as NotificationActivity
        // The button becomes enabled once the request screen has loaded, and pressing it opens
        // ProfileActivity.
        Host.pump { request.findViewById<View>(R.id.button).isEnabled }
        request.findViewById<View>(R.id.button).performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(request).nextStartedActivity.component!!.className)

        // The accepted notification's button opens the chat with Cy, passing that chat's
        // firebaseId and Cy's id.
        val accepted = tap("friendRequestAccepted") as NotificationActivity
        Host.pump { accepted.findViewById<View>(R.id.button).isEnabled }
        accepted.findViewById<View>(R.id.button).performClick()
        val chatIntent = shadowOf(accepted).nextStartedActivity
        assertEquals(withCy.firebaseId, chatIntent.getStringExtra("firebaseId"))
        assertEquals(cy.id, chatIntent.getStringExtra("userId"))

        // The room push leads Home to ChatActivity titled Trip and resets Trip's counter to 0.
        val room = tap("") as ChatActivity
        assertEquals("Trip", room.findViewById<TextView>(R.id.roomName).text.toString())
        assertEquals(0, setting.getInt(trip.firebaseId))
    }
}
