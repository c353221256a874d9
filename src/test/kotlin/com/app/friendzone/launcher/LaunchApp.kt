package com.app.friendzone.launcher

import android.app.Activity
import com.app.friendzone.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.junit.runner.notification.RunNotifier
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/**
 * The app's start (not a unit test: no surefire pattern matches the name). Inside Robolectric, the host,
 * it starts the API replacement, boots the Application from the manifest, launches the LAUNCHER activity as
 * the launcher would and follows each activity it starts, then prints the screen it reached.
 */
@RunWith(RobolectricTestRunner::class)
class AppBoot {
    @Test
    fun boot() {
        Host.boot()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val info = app.packageManager.resolveActivity(launch, 0)!!
        var activity: Activity = Robolectric.buildActivity(
            Class.forName(info.activityInfo.name).asSubclass(Activity::class.java), launch).setup().get()
        println("application = ${app.javaClass.name}")
        println("started     = ${activity.javaClass.simpleName}")
        for (step in 1..5) {
            Host.pump(4000) { org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null }
            activity = Host.follow(activity)?.get() ?: break
            println("started     = ${activity.javaClass.simpleName}")
        }
        println("screen reached: ${activity.javaClass.simpleName}")
    }
}

fun main() {
    val failures = ArrayList<Failure>()
    val notifier = RunNotifier()
    notifier.addListener(object : RunListener() {
        override fun testFailure(failure: Failure) { failures += failure }
    })
    RobolectricTestRunner(AppBoot::class.java).run(notifier)
    failures.forEach { System.err.println(it.trace) }
    // Robolectric's main thread, the API replacement and Glide keep non-daemon threads: exit explicitly.
    exitProcess(if (failures.isEmpty()) 0 else 1)
}
