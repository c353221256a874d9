// Stand-in for Intercom's client (the served SDK needs newer AndroidX than this build links): keeps the
// identified user, its attributes and the logged events in memory, in this process. As with the SDK,
// client() throws IllegalStateException until initialize() has been called.
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {

    var registration: Registration? = null
        private set
    val attributes: Map<String, Any?> get() = userAttributes
    val events: List<String> get() = loggedEvents

    private val userAttributes = LinkedHashMap<String, Any?>()
    private val loggedEvents = ArrayList<String>()

    fun registerIdentifiedUser(registration: Registration) {
        this.registration = registration
    }

    fun updateUser(userAttributes: UserAttributes) {
        this.userAttributes.putAll(userAttributes.customAttributes)
    }

    fun logEvent(eventName: String) {
        loggedEvents.add(eventName)
    }

    fun logout() {
        registration = null
        userAttributes.clear()
    }

    companion object {
        private var instance: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            if (instance == null) instance = Intercom()
        }

        @JvmStatic
        fun client(): Intercom =
            instance ?: throw IllegalStateException("Please call Intercom.initialize() before requesting the client.")
    }
}
