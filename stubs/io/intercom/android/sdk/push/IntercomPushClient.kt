// Stand-in for Intercom's IntercomPushClient: Intercom's pushes are those whose data has
// "receiver" = "intercom_sdk". The device token and the handled pushes are kept in memory.
package io.intercom.android.sdk.push

import android.app.Application

class IntercomPushClient {

    fun sendTokenToIntercom(application: Application, token: String) {
        deviceToken = token
    }

    fun isIntercomPush(message: Map<String, String>): Boolean = message["receiver"] == "intercom_sdk"

    fun handlePush(application: Application, message: Map<String, String>) {
        pushes.add(message)
    }

    companion object {
        var deviceToken: String? = null
            private set
        private val pushes = ArrayList<Map<String, String>>()
        val handledPushes: List<Map<String, String>> get() = pushes
    }
}
