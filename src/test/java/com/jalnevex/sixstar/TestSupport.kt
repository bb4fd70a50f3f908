package com.jalnevex.sixstar

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import com.jalnevex.backend.Backend
import com.jalnevex.sixstar.utility.UserManager
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

/** Test helpers: the backend stand-in on the app's own base_url, the host's providers, waiting for replies. */
object TestSupport {

    /** One backend stand-in per test JVM, on the port that the app's base_url names. */
    val backend: Backend by lazy {
        Backend(URL(RuntimeEnvironment.getApplication().getString(R.string.base_url)).port).also { it.start() }
    }

    /** Does the host's part (the manifest's providers), empties the stand-in and logs out. */
    fun setUp(): Backend {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        backend.reset()
        UserManager.getInstance().logoutUser()
        return backend
    }

    /** Runs the main looper until [done] holds: replies from the stand-in arrive on it. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Builds the activity that [from] started last, checking that it is [cls]. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The message of the last alert (Utils.showAlertDialog), or null. */
    fun lastAlert(): String? =
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).message?.toString() }
}
