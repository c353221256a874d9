package com.app.friendzone

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import apiserver.ApiServer
import apiserver.Store
import apiserver.UserRec
import apiserver.hash
import apiserver.newId
import com.app.friendzone.utils.Setting
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.LocalDate

/** The host's part that Android would do: the API replacement up, providers set up, looper and network let run. */
object Host {
    val port = System.getProperty("friendzone.api.port", "8089").toInt()

    /** Starts (once) and empties the API replacement; sets up what the manifest's providers would. */
    fun boot() {
        ApiServer.start(port)
        ApiServer.reset()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.app.friendzone.com.squareup.picasso")
    }

    /** Runs the main looper (and its delayed posts) while background calls finish, until [done] or [millis] pass. */
    fun pump(millis: Long = 3000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** Waits for [from] to start an activity and starts it, as the system would (permission requests are skipped). */
    fun follow(from: Activity, millis: Long = 4000): ActivityController<out Activity>? {
        fun next() = shadowOf(from).peekNextStartedActivity()?.also { if (it.component == null) shadowOf(from).nextStartedActivity }
        pump(millis) { next()?.component != null }
        val intent: Intent = shadowOf(from).nextStartedActivity?.takeIf { it.component != null } ?: return null
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** An account on the API replacement, as sign-up and the profile screen would leave it. */
    fun account(email: String, name: String, interests: List<Int> = listOf(101, 102, 201, 202, 301),
                lat: Double? = 41.9, lng: Double? = 12.5, born: LocalDate? = LocalDate.of(1990, 5, 1)): UserRec =
        synchronized(Store) {
            UserRec(newId(), email, null, null, "REGULAR", "android", false, System.currentTimeMillis() / 1000).also {
                it.passwordHash = hash(it.id, "secret1")
                it.name = name; it.language = "English"; it.birthdate = born; it.latitude = lat; it.longitude = lng
                it.interests += interests
                Store.users[it.id] = it
            }
        }

    /** The app signed in as [user], as a finished onboarding leaves its settings; answers the token. */
    fun signIn(user: UserRec): String {
        val token = synchronized(Store) { Store.newToken(user) }
        Setting(RuntimeEnvironment.getApplication()).apply {
            isUpdate = true; this.token = token; userId = user.id; email = user.email; name = user.name
            interests = user.interests.toString().replace(" ", ""); isLogin = true
        }
        return token
    }

    /** A PNG the gallery app offers, with the permissions the picture pickers ask for granted: its content Uri. */
    fun galleryPicture(name: String): Uri {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(Gallery::class.java, "test.gallery")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val file = File(app.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://test.gallery/$name")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return uri
    }
}

/** The gallery app's side of a pick: serves files of the cache directory as PNG images. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
