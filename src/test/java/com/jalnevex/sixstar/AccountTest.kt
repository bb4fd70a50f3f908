/*
 * Drives the account screens reached from the Profile tab under Robolectric. Each test opens Home
 * with the profile loaded through Profile.openLoaded, taps an icon, follows the started activity
 * and fills its fields. setUp runs before every test: it takes a fresh Backend from TestSupport
 * and logs the user in through Profile.logIn, so both the Backend record and UserManager's cached
 * details exist before any screen opens. Assertions read TextInputLayout errors, the latest alert
 * or toast, and the Backend's own records, so each test checks both what the screen shows and what
 * the request changed.
 */
package com.jalnevex.sixstar

import android.app.Activity
import android.app.AlertDialog
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.jalnevex.backend.Backend
import com.jalnevex.sixstar.TestSupport.follow
import com.jalnevex.sixstar.TestSupport.lastAlert
import com.jalnevex.sixstar.TestSupport.waitFor
import com.jalnevex.sixstar.uiPage.ChangePasswordActivity
import com.jalnevex.sixstar.uiPage.ContactUsActivity
import com.jalnevex.sixstar.uiPage.HelpActivity
import com.jalnevex.sixstar.uiPage.LoginActivity
import com.jalnevex.sixstar.utility.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Each opened from the Profile tab: log out, change password, contact us, help. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The Backend from TestSupport.setUp. Tests read it after a flow to see what a request stored,
     * such as backend.contactMessages.
     */
    private lateinit var backend: Backend
    /**
     * The Backend record made by Profile.logIn. Its password starts as "secret1" and is read again
     * to see whether a change went through.
     */
    private lateinit var user: Backend.User

    @Before
    fun setUp() {
        backend = TestSupport.setUp()
        user = Profile.logIn(backend)
    }

    /**
     * Sets the text of the edit view [edit] and returns the TextInputLayout [layout], where that
     * field's error is shown. One call both fills a field and gives the test the place to read its
     * error. The two ids must belong to the same field.
     */
    private fun field(a: Activity, layout: Int, edit: Int, text: String): TextInputLayout {
        a.findViewById<TextView>(edit).text = text
        return a.findViewById(layout)
    }

    @Test
    fun logOutAfterTheConfirmOpensLogin() {
        val home = Profile.openLoaded()
        // The logout icon only opens a confirmation dialog. Nothing is logged out until the
        // dialog's positive button is clicked.
        Profile.tap(home, R.id.iv_logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main looper so the work posted by the confirm click is handled before
        // UserManager is read.
        Profile.idle()
        assertFalse(UserManager.getInstance().isUserLoggedIN())
        assertEquals(null, UserManager.getInstance().getUserDetails()["user_email"])
        // The started activity can appear only after more work runs. The check therefore peeks,
        // leaving the intent queued, and repeats inside waitFor instead of taking the intent once.
        waitFor { shadowOf(home).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertTrue(home.isFinishing)
    }

    @Test
    fun changePasswordChecksTheFieldsAndTheOldPassword() {
        val home = Profile.openLoaded()
        Profile.tap(home, R.id.ic_password)
        val screen = follow(home, ChangePasswordActivity::class.java)
        // 'ann@' has no domain, so the email check fails first. The new password is filled and the
        // old one left empty so that a later tap can reach the next check.
        val email = field(screen, R.id.il_email_change, R.id.et_email_change, "ann@")
        field(screen, R.id.il_new_password, R.id.et_password_new, "newSecret")
        val old = field(screen, R.id.il_password, R.id.et_password, "")
        Profile.tap(screen, R.id.btn_change_password)
        assertEquals("Enter valid Email!", email.error)
        // With a valid email the same tap gets past the email check and stops at the blank old
        // password. Each tap shows one error, in field order.
        field(screen, R.id.il_email_change, R.id.et_email_change, "ann@example.com")
        Profile.tap(screen, R.id.btn_change_password)
        assertEquals("Old Password can't be blank!", old.error)

        // A wrong but non-blank old password passes the field checks. The request is sent and the
        // refusal comes back as an alert, leaving the Backend password at "secret1".
        field(screen, R.id.il_password, R.id.et_password, "wrong")
        Profile.tap(screen, R.id.btn_change_password)
        waitFor { lastAlert() == "Old password is incorrect" }
        assertEquals("secret1", user.password)

        // "secret1" is the password given in Profile.logIn, so the change is accepted: the screen
        // finishes, a toast confirms it, and the Backend now holds "newSecret".
        field(screen, R.id.il_password, R.id.et_password, "secret1")
        Profile.tap(screen, R.id.btn_change_password)
        waitFor { screen.isFinishing }
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast())
        assertEquals("newSecret", user.password)
        // The email error set by the first tap has been cleared by a later check that passed.
        assertNull(email.error)
    }

    @Test
    fun contactUsSendsTheMessageWithTheStoredUser() {
        val home = Profile.openLoaded()
        Profile.tap(home, R.id.ic_contact_us)
        val screen = follow(home, ContactUsActivity::class.java)
        // A blank title is refused on the screen with a field error.
        val title = field(screen, R.id.il_title, R.id.et_title, "")
        field(screen, R.id.il_enter_description, R.id.et_description, "The map is slow")
        Profile.tap(screen, R.id.btn_done)
        assertEquals("Title can't be blank!", title.error)

        field(screen, R.id.il_title, R.id.et_title, "Feedback")
        Profile.tap(screen, R.id.btn_done)
        waitFor { screen.isFinishing }
        // The message carries the Backend user's name and phone ("Ann Lee", "5551234567"), not the
        // cached "Ann Cached" and "5550000000", because openLoaded waits until the fetched details
        // have replaced the cached ones.
        assertEquals(listOf(Backend.ContactMessage("Ann Lee", "ann@example.com", "5551234567", "Feedback", "The map is slow")),
            backend.contactMessages)
    }

    @Test
    fun helpOpensFromProfileAndBackCloses() {
        val home = Profile.openLoaded()
        Profile.tap(home, R.id.ic_help)
        val help = follow(home, HelpActivity::class.java)
        // The back icon on the help screen finishes that screen.
        Profile.tap(help, R.id.iv_back_button)
        assertTrue(help.isFinishing)
    }
}
