// Stand-in for Firebase Remote Config (not served here): fetch reads key=value lines from the file
// that the system property "friendzone.remoteconfig" names, in place of the remote service. No
// property or no readable file: the fetch fails, as when offline, and the active values stay.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Locale
import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    private var active: Map<String, String> = emptyMap()

    /** The file is local, so every fetch reads it: no fetch is throttled and the settings change nothing. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Result: whether the fetched values differ from the active ones. */
    @Synchronized
    fun fetchAndActivate(): Task<Boolean> {
        val name = System.getProperty(SETTINGS_FILE_PROPERTY)
            ?: return Tasks.forException(IllegalStateException("Remote config fetch failed: $SETTINGS_FILE_PROPERTY is not set"))
        val fetched = try {
            val properties = Properties()
            File(name).reader(Charsets.UTF_8).use { properties.load(it) }
            properties.stringPropertyNames().associateWith { properties.getProperty(it) }
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        val changed = fetched != active
        active = fetched
        return Tasks.forResult(changed)
    }

    @Synchronized
    fun getValue(key: String): FirebaseRemoteConfigValue = FirebaseRemoteConfigValue(active[key])

    companion object {
        private const val SETTINGS_FILE_PROPERTY = "friendzone.remoteconfig"

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings internal constructor() {

    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings()
    }
}

/** A value that is not set reads as false. */
class FirebaseRemoteConfigValue internal constructor(private val value: String?) {

    fun asBoolean(): Boolean = when (value?.trim()?.lowercase(Locale.ROOT)) {
        null, "", "0", "false", "f", "no", "n", "off" -> false
        "1", "true", "t", "yes", "y", "on" -> true
        else -> throw IllegalArgumentException("[$value] cannot be converted to a boolean")
    }
}
