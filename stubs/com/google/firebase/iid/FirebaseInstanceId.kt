// Stand-in for Firebase Instance ID (not served here): hands out a random token made once per
// install and kept in the app's SharedPreferences.
package com.google.firebase.iid

import android.app.Application
import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor() {

    val token: String?
        @Synchronized get() {
            val prefs = application().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE)
            prefs.getString("token", null)?.let { return it }
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val made = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            prefs.edit().putString("token", made).apply()
            return made
        }

    val instanceId: Task<InstanceIdResult>
        get() {
            val current = token!!
            return Tasks.forResult(object : InstanceIdResult {
                override val token = current
            })
        }

    /** The running app, as Firebase would know it from its start-up provider. */
    private fun application(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
