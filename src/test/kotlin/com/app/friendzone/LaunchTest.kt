/*
 * Launches the app from the splash screen with Host's API replacement running and checks which
 * screen it opens. Each test boots Host, builds SplashActivity and follows the first activity it
 * starts, after seeding stored settings, a signed-in account or a remote config file. The remote
 * config path is a system property, so tearDown clears it and it cannot leak into later tests.
 */
package com.app.friendzone

import android.content.Context
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.ServiceModeStubActivity
import com.app.friendzone.activities.SplashActivity
import com.app.friendzone.activities.WelcomeActivity
import com.app.friendzone.utils.Setting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = Host.boot()
    @After fun tearDown() { System.clearProperty("friendzone.remoteconfig") }

    /**
     * Host.follow waits up to its default 4 s for the splash to start a screen; the !! fails the
     * test if none starts.
     */
    private fun launch() = Host.follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())!!.get()

    @Test
    fun freshInstallWipesSettingsLoadsInterestsAndOpensWelcome() {
        // Writes a token straight into the "Friendzone" preferences; the check below that the
        // token reads "" shows that launch wiped it.
        app.getSharedPreferences("Friendzone", Context.MODE_PRIVATE).edit().putString("token", "stale").commit()
        assertTrue(launch() is WelcomeActivity)
        val setting = Setting(app)
        assertEquals("", setting.token)
        assertTrue(setting.loadInterests().size >= 5)
        assertTrue(setting.loadCategories().isNotEmpty())
    }

    @Test
    fun signedInUserOpensHome() {
        Host.signIn(Host.account("ann@mail.test", "Ann"))
        assertTrue(launch() is HomeActivity)
    }

    @Test
    fun serviceModeFlagShowsTheStubAndOnlyWhenTrue() {
        // The same file is rewritten to false before the second launch, and the screen changes, so
        // the flag is read again on every launch.
        val file = File.createTempFile("remote", ".properties").apply { writeText("service_mode_2_6=true\n") }
        System.setProperty("friendzone.remoteconfig", file.path)
        assertTrue(launch() is ServiceModeStubActivity)
        file.writeText("service_mode_2_6=false\n")
        assertTrue(launch() is WelcomeActivity)
    }
}
