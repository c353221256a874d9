/*
 * A started, unbound service that posts one reminder notification after a fixed delay. Each start
 * command queues another delayed call on the main looper, and none of them is cancelled. The
 * posted notification opens SplashActivity. It reuses the "Friendzone" channel and the
 * notification id 121212 that MessagingService also uses, so each one replaces the other.
 */
package com.app.friendzone.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.app.friendzone.R
import com.app.friendzone.activities.SplashActivity

class OfflineService : Service() {

    /**
     * Binding is not supported. Returning null refuses clients that try to bind.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("jordan", "start offline")
        // 172800000 ms is 48 × 60 × 60 × 1000. The notification is posted on the main thread
        // once that time has passed, without holding it until then.
        Handler(Looper.getMainLooper()).postDelayed({ createNotification() }, 172800000) // 48 hours

        // The base Service result decides whether the system restarts the service after it is
        // killed.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun createNotification() {
        val appName = getString(R.string.app_name)
        val message = getString(R.string.unread_messages)

        val mNotificationManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(applicationContext, SplashActivity::class.java)
        // Request code 121212 matches the notify id below. FLAG_CANCEL_CURRENT makes a fresh
        // intent replace an older matching one.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 121212, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val mBuilder: NotificationCompat.Builder

        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created only if missing. Whichever service creates it first sets its
            // importance and vibration.
            if (mNotificationManager.getNotificationChannel("Friendzone") == null) {
                val channel = NotificationChannel("Friendzone", "Friendzone", NotificationManager.IMPORTANCE_HIGH)
                channel.apply {
                    enableVibration(true)
                    vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                }

                mNotificationManager.createNotificationChannel(channel)
            }
            mBuilder = NotificationCompat.Builder(this@OfflineService, "Friendzone")
                    .setContentTitle(appName)
                    .setSmallIcon(R.drawable.notification_black_icon)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setGroupSummary(true)
                    .setContentIntent(pendingIntent)
                    .setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
        } else {
            // Below API 26 there are no channels, so the compat builder is used without a channel
            // and with fewer options.
            mBuilder = NotificationCompat.Builder(baseContext)
                    .setSmallIcon(R.drawable.notification_black_icon)
                    .setContentTitle(appName)
                    .setAutoCancel(true)
                    .setContentText(message)
                    .setGroupSummary(true)
                    .setChannelId("")
                    .setContentIntent(pendingIntent)
        }

        // Posting under id 121212 replaces any notification already shown with that id, including
        // a room notification from MessagingService.
        mNotificationManager.notify(121212, mBuilder.build())
    }

}
