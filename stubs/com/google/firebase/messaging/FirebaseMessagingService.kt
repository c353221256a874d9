// Stand-in for Firebase Cloud Messaging's service (not served here): a plain Service. No push
// service delivers here: the host (a test or the launcher) calls onMessageReceived with a
// RemoteMessage built from a data map.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
