/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. A new token is stored
 * in Setting and forwarded to Intercom. Each incoming message resets the parsed fields, fills them
 * from the data payload and swaps in a localized text for friend request and accept types. It then
 * hands off to createNotification. That method respects the notification setting, passes Intercom
 * pushes to Intercom, and checks whether the chat for the same room is on screen. Chat messages,
 * meaning those with an empty type, update unread counters and trigger a chat-list reload
 * broadcast. They are not shown while their room is open.
 */
package com.app.friendzone.services

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.friendzone.R
import com.app.friendzone.activities.ChatActivity
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.Setting
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient

class MessagingService : FirebaseMessagingService() {
    /**
     * These fields persist between messages on the service instance, so onMessageReceived clears
     * them first. createNotification reads roomId from the field, not from a parameter.
     */
    private var type: String = ""
    private var id: String = ""
    private var name: String = ""
    private var message: String = ""
    private var roomId: String? = null
    private val setting: Setting by lazy { Setting(this@MessagingService) }

    private val intercomPushClient = IntercomPushClient()

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        setting.deviceId = token
        intercomPushClient.sendTokenToIntercom(application, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        type = ""
        id = ""
        message = ""
        name = ""
        roomId = null

        // Intercom pushes are not parsed, so type stays empty. createNotification returns at its
        // Intercom check before type is used.
        if (!intercomPushClient.isIntercomPush(remoteMessage.data)) {
            // Both "sender" and "user_name" write name, so whichever comes later in the map's
            // iteration order wins.
            for ((key, value) in remoteMessage.data) {
                when (key) {
                    null -> continue
                    "notification_id" -> type = value
                    "text" -> message = value
                    "room" -> roomId = value
                    "_id" -> id = value
                    "sender" -> name = value
                    "user_name" -> name = value
                }
            }
        }

        // These two types replace the payload text with a formatted string that contains the
        // sender name.
        if (type == Constants().NOTIFICATION_FRIEND_REQUEST) {
            message = getString(R.string.friendzoned_request, name)
        } else if (type == Constants().NOTIFICATION_FRIEND_ACCEPT) {
            message = getString(R.string.friendzoned_accept, name)
        }

        createNotification(type, id, message, name, remoteMessage.data)
    }

    private fun createNotification(type: String, id: String, message: String, name: String, data: Map<String, String>) {
        try {
            // With notifications turned off, even Intercom pushes and the chat-reload broadcast
            // are skipped.
            if (!Setting(applicationContext).notification) {
                return
            }

            // Intercom
            if (intercomPushClient.isIntercomPush(data)) {
                intercomPushClient.handlePush(application, data)
                return
            }

            var appInForeground = false
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // If the task list is empty, topActivity is null or the lookup throws, the catch
            // leaves appInForeground false, so the notification is posted.
            val runningTaskInfo = am.getRunningTasks(1)
            try {
                val componentInfo = runningTaskInfo[0].topActivity
                if (componentInfo!!.packageName.equals("com.app.friendzone", ignoreCase = true)) {
                    if (componentInfo.className == ChatActivity::class.java.name) {
                        // The message counts as already on screen only when ChatActivity is on top
                        // and its firebaseId matches this message's room.
                        if (ChatActivity.firebaseId != "" && ChatActivity.firebaseId == roomId) {
                            appInForeground = true
                        }
                    }
                }
            } catch (e: Exception) {
            }

            val ctx: Context = baseContext
            val context: Context = applicationContext
            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("type", type)
            intent.putExtra("name", name)
            intent.putExtra("room", roomId)
            intent.putExtra("fromNotifications", true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Same id for the pending intent and the notification
            val notificationId = if (roomId == null) {
                System.currentTimeMillis().toInt()
            } else {
                121212
            }
            // FLAG_CANCEL_CURRENT replaces any matching pending intent, so tapping the
            // notification delivers this message's extras.
            val pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT)

            val mNotificationManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // From API 26 a channel is required. It is created only if missing, so settings from
            // the first creation stay in force.
            val mBuilder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= 26) {
                if (mNotificationManager.getNotificationChannel("Friendzone") == null) {
                    val channel = NotificationChannel("Friendzone", "Friendzone", NotificationManager.IMPORTANCE_HIGH)
                    channel.enableVibration(true)
                    channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                    mNotificationManager.createNotificationChannel(channel)
                }
                NotificationCompat.Builder(this@MessagingService, "Friendzone")
                        .setContentTitle(if (name == "") getString(R.string.app_name) else name)
                        .setSmallIcon(R.drawable.notification_black_icon)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setGroup(roomId)
                        .setGroupSummary(true)
                        .setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            } else {
                NotificationCompat.Builder(baseContext)
                        .setSmallIcon(R.drawable.notification_black_icon)
                        .setContentTitle(if (name == "") getString(R.string.app_name) else name)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setGroup(roomId)
                        .setGroupSummary(true)
                        .setChannelId("")
                        .setContentIntent(pendingIntent)
            }

            // An empty type marks a chat message. roomId must be non-null here. Otherwise the !!
            // throws and the outer catch ends the method with nothing broadcast or posted.
            if (type == "") {
                var groupName = name
                val inboxStyle = NotificationCompat.InboxStyle()

                // With a stored group name "Team" and sender "Ann", the title becomes "Team -
                // Ann".
                if (setting.getString("group_$roomId", "") != "") {
                    groupName = setting.getString("group_$roomId", "") + " - " + name
                }
                if (!appInForeground) {
                    // Counts go up only when the room isn't open. A negative total is reset to 0
                    // before the increment, so -3 becomes 1.
                    setting.setInt(roomId!!, setting.getInt(roomId!!) + 1)
                    if (setting.getInt("unreadNotifications") < 0)
                        setting.setInt("unreadNotifications", 0)
                    setting.setInt("unreadNotifications", setting.getInt("unreadNotifications") + 1)
                }
                // If the room count is 3, the title gains " · 3 " followed by the new_messages
                // string.
                if (setting.getInt(roomId!!) > 0) {
                    groupName += " · " + setting.getInt(roomId!!).toString() + " " + getString(R.string.new_messages)
                }

                inboxStyle.setBigContentTitle(groupName)
                inboxStyle.addLine(message)
                mBuilder.setStyle(inboxStyle)

                // The broadcast goes out even when the room is open, so chat lists reload in
                // either case.
                val local = LocalBroadcastManager.getInstance(this)
                local.sendBroadcast(Intent("RELOAD_CHATS"))

                if (!appInForeground) {
                    mNotificationManager.notify(notificationId, mBuilder.build())
                }
            } else {
                // Non-chat types are posted regardless of which screen is open.
                mNotificationManager.notify(notificationId, mBuilder.build())
            }
        } catch (e: Exception) {
        }
    }

}
