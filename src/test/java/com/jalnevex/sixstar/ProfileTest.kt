/*
 * Tests the Profile tab of HomeActivity: the cached details shown first, the refresh from the
 * Backend, editing, and the checks made before an edit is sent. Profile logs in a user whose
 * cached name and phone ("Ann Cached", "5550000000") differ from the Backend's ("Ann Lee",
 * "5551234567"), so a test can tell which source the screen shows. open selects the tab and runs
 * its pending transactions. openLoaded also waits until tv_status_service has text, which marks
 * the details reply as handled. AccountTest uses the same helpers.
 */
package com.jalnevex.sixstar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalnevex.backend.Backend
import com.jalnevex.sixstar.TestSupport.lastAlert
import com.jalnevex.sixstar.TestSupport.waitFor
import com.jalnevex.sixstar.uiPage.HomeActivity
import com.jalnevex.sixstar.uiPage.VerifyOtpActivity
import com.jalnevex.sixstar.utility.UserManager
import com.mlsdev.rximagepicker.HiddenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Base64

/** Helpers of the Profile-tab tests: a logged-in worker whose cached details differ from the stand-in's. */
object Profile {
    fun logIn(backend: Backend): Backend.User =
        backend.addUser("Ann Lee", "ann@example.com", "secret1", "5551234567", "10001", 1, 2).also {
            // The cache holds the Plumbing / Apprentice Plumber pair, while the Backend user holds
            // service 1 and position 2.
            UserManager.getInstance().loginUser("Ann Cached", it.id, "5550000000", it.email, "", it.zip, true)
            UserManager.getInstance().saveServicePosition("Plumbing", "Apprentice Plumber", "1", "1")
        }

    /** Home with the Profile tab shown; the details request is sent but its reply not yet handled. */
    fun open(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Selecting the item switches the tab. executePendingTransactions makes the Profile
        // fragment and its views exist before open returns.
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
        return home
    }

    /** The same, once the stand-in's details have replaced the cached ones. */
    fun openLoaded(): HomeActivity = open().also { home -> waitFor { text(home, R.id.tv_status_service).isNotEmpty() } }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The profile, and editing it. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var backend: Backend
    private lateinit var user: Backend.User

    @Before
    fun setUp() {
        backend = TestSupport.setUp()
        user = Profile.logIn(backend)
    }

    /** Taps the row of the open service or position sheet that reads [name]. */
    private fun pick(name: String) {
        // The latest dialog must be the open sheet. first throws if no row reads [name].
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listView_bank_name)
        val row = (0 until list.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.tv_bank_name_single).text == name
        }
        // Clicks the row by position, then idles so the choice is shown before the test goes on.
        list.performItemClick(null, row, 0)
        Profile.idle()
    }

    @Test
    fun cachedUserFirstThenTheStandInsDetailsWithTheirStatus() {
        // A position status of 1 shows as "Verified". The service status is left as it is and
        // shows "Pending".
        user.positionStatus = 1
        val home = Profile.open()
        // Before the reply is handled, the cached name and position are shown.
        assertEquals("Ann Cached", Profile.text(home, R.id.et_name))
        assertEquals("Apprentice Plumber", Profile.text(home, R.id.tv_position_one))
        waitFor { Profile.text(home, R.id.tv_status_service).isNotEmpty() }
        assertEquals("Ann Lee", Profile.text(home, R.id.et_name))
        assertEquals("5551234567", Profile.text(home, R.id.et_phone))
        assertEquals("Journeyman Plumber", Profile.text(home, R.id.tv_position_one))
        assertEquals("Pending", Profile.text(home, R.id.tv_status_service))
        assertEquals("Verified", Profile.text(home, R.id.tv_status_position))
        // The fetched name is also written back into UserManager's cache.
        assertEquals("Ann Lee", UserManager.getInstance().getUserDetails()["user_name"])
    }

    @Test
    fun editNameServicePositionAndPictureThenVerifyTheOtp() {
        val home = Profile.openLoaded()
        // The edit icon makes the submit button visible.
        Profile.tap(home, R.id.iv_edit)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btn_submit_profile).visibility)
        home.findViewById<TextView>(R.id.et_name).text = "Ann Lee-Smith"
        Profile.tap(home, R.id.rl_service_change)
        // The service sheet opens only after its list arrives, so the test waits for the list view
        // in the latest dialog.
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.listView_bank_name) != null }
        pick("Electrical")
        // Choosing another service resets the position label to its prompt.
        assertEquals("Choose Position Type", Profile.text(home, R.id.tv_position_one))
        Profile.tap(home, R.id.rl_position_change)
        pick("Licensed Electrician")

        // The gallery pick through the RxImagePicker stand-in answers with a small PNG.
        Profile.tap(home, R.id.civ_image)
        // The gallery row of the image dialog starts the picker's HiddenActivity, which the next
        // line searches for among the started intents.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rlGallery).performClick()
        // generateSequence stops at the first null, so first throws if no HiddenActivity intent
        // was started.
        val pick = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == HiddenActivity::class.java.name }
        // Building HiddenActivity from that intent makes it start its own activity for result, the
        // actual pick.
        val hidden = Robolectric.buildActivity(HiddenActivity::class.java, pick).setup().get()
        // Writes the PNG bytes into the cache directory so that a file Uri can be returned as the
        // pick.
        val png = File(home.cacheDir, "pic.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }
        // Answers HiddenActivity's request with RESULT_OK and the file Uri, after which it
        // finishes.
        shadowOf(hidden).receiveResult(shadowOf(hidden).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        assertTrue(hidden.isFinishing)
        // Drops the remaining started intents, so the peek below sees only what the submit starts.
        shadowOf(home).clearNextStartedActivities()

        Profile.tap(home, R.id.btn_submit_profile)
        // The submit's reply starts VerifyOtpActivity with FROM_PAGE "FROM_HOME_PROFILE".
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val otp = shadowOf(home).nextStartedActivity
        assertEquals(VerifyOtpActivity::class.java.name, otp.component!!.className)
        assertEquals("FROM_HOME_PROFILE", otp.getStringExtra("FROM_PAGE"))
        // The Backend user now has the new name, service 2 and position 5, plus a non-empty
        // picture.
        assertEquals(listOf("Ann Lee-Smith", 2, 5), listOf(user.name, user.serviceId, user.positionId))
        assertTrue(user.picture.isNotEmpty())
        assertEquals("Ann Lee-Smith", UserManager.getInstance().getUserDetails()["user_name"])
    }

    @Test
    fun blankNameNoServiceOrAServiceWithoutPositionIsRefusedBeforeSending() {
        val home = Profile.openLoaded()
        Profile.tap(home, R.id.iv_edit)
        // A blank name is refused with an alert.
        home.findViewById<TextView>(R.id.et_name).text = ""
        Profile.tap(home, R.id.btn_submit_profile)
        assertEquals("Name can't be blank!", lastAlert())

        home.findViewById<TextView>(R.id.et_name).text = "Ann Lee-Smith"
        Profile.tap(home, R.id.rl_service_change)
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.listView_bank_name) != null }
        pick("Electrical")
        Profile.tap(home, R.id.btn_submit_profile)
        // Shown at once, not from a reply: nothing was sent.
        assertEquals("Select Position Type", lastAlert())
        // After idling, the Backend user is unchanged: still "Ann Lee" with service 1.
        Profile.idle()
        assertEquals(listOf("Ann Lee", 1), listOf(user.name, user.serviceId))

        // cached details with no service, and a refresh that fails: no service is chosen
        UserManager.getInstance().logoutUser()
        // Id 999 is not in the Backend, so the refresh answers "User not found" and the cached
        // details keep no service.
        UserManager.getInstance().loginUser("Ann Cached", 999, "5551234567", user.email, "", user.zip, true)
        val again = Profile.open()
        waitFor { lastAlert() == "User not found" }
        Profile.tap(again, R.id.iv_edit)
        Profile.tap(again, R.id.btn_submit_profile)
        assertEquals("Select Service/Trade Category", lastAlert())
    }
}
