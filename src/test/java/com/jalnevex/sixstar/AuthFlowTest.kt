/*
 * Walks the sign-in side of the app under Robolectric: launch through SplashActivity, email and
 * Facebook log in, the two-step sign up (RegistrationActivity, then CompleteProfileActivity), OTP
 * verification, the success screen and forgot password. Each test builds its activity directly,
 * types into EditTexts by id and taps views. It then reads field errors, alerts, toasts and the
 * next started Intent. setUp gives a fresh Backend before every test. worker adds the user most
 * tests log in as, with service 1 and position 2, which come back after login as "Plumbing" and
 * "Journeyman Plumber". Facebook's answer is simulated by calling the screen's private
 * facebookGraphRequest through reflection.
 */
package com.jalnevex.sixstar

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Filter
import android.widget.ListView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.Profile
import com.facebook.login.LoginResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.jalnevex.backend.Backend
import com.jalnevex.sixstar.TestSupport.follow
import com.jalnevex.sixstar.TestSupport.lastAlert
import com.jalnevex.sixstar.TestSupport.waitFor
import com.jalnevex.sixstar.adapter.PositionListAdapter
import com.jalnevex.sixstar.adapter.ServiceListProfileAdapter
import com.jalnevex.sixstar.model.PositionSer
import com.jalnevex.sixstar.model.Service
import com.jalnevex.sixstar.uiPage.CompleteProfileActivity
import com.jalnevex.sixstar.uiPage.ForgotPasswordActivity
import com.jalnevex.sixstar.uiPage.HomeActivity
import com.jalnevex.sixstar.uiPage.LoginActivity
import com.jalnevex.sixstar.uiPage.RegistrationActivity
import com.jalnevex.sixstar.uiPage.RegistrationSuccessActivity
import com.jalnevex.sixstar.uiPage.SplashActivity
import com.jalnevex.sixstar.uiPage.VerifyOtpActivity
import com.jalnevex.sixstar.utility.BottomSheetBankName
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** App start, email and Facebook log in, sign up, complete profile, OTP, success, forgot password. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * Fresh for each test from TestSupport.setUp. The users added to it are the ones the screens'
     * log in and sign up requests are checked against.
     */
    private lateinit var backend: Backend
    /**
     * A getter, so each read asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = TestSupport.setUp()
    }

    /**
     * Adds "Ann Worker" with password "secret1", phone "5551234567", zip "10001", service id 1 and
     * position id 2. [fbId] defaults to empty, so only the Facebook test links an id.
     */
    private fun worker(fbId: String = "") =
        backend.addUser("Ann Worker", "ann@example.com", "secret1", "5551234567", "10001", 1, 2, fbId)

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun error(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id).error?.toString()
    /**
     * nextStartedActivity removes the intent it returns, so a second call gives the one after it.
     * Tests use peekNextStartedActivity when they must look without consuming.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * Reads a value that UserManager cached at login, keyed by its USER_* constants.
     */
    private fun user(key: String) = UserManager.getInstance().getUserDetails()[key]

    /** Taps the row of [list] that shows [name], as a finger on the sheet would. */
    private fun pick(list: ListView, name: String) {
        // Builds each row's view through the adapter and compares the text of tv_bank_name_single.
        // first throws NoSuchElementException if no row shows [name].
        val i = (0 until list.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.tv_bank_name_single).text == name
        }
        // Clicks by position with no view, so the list's item click listener gets position i and
        // id i.
        list.performItemClick(null, i, i.toLong())
    }

    @Test
    fun appStartOpensLoginWhenLoggedOutAndHomeWhenLoggedIn() {
        // The launcher intent from the manifest. Checking that it points at SplashActivity makes
        // the test start the app the way the launcher does.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Right after setup nothing has been started, because the splash waits before it chooses a
        // screen.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // Advancing the main looper's clock by 2 seconds runs the delayed choice. With no one
        // logged in, it opens Login and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(LoginActivity::class.java.name, started(splash).component!!.className)
        assertTrue(splash.isFinishing)

        // Caches a logged-in user in UserManager, so the second splash built below goes to Home
        // instead of Login.
        UserManager.getInstance().loginUser("Ann Worker", 1, "5551234567", "ann@example.com", "", "10001", true)
        val again = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        follow(again, HomeActivity::class.java)
    }

    @Test
    fun emailLoginSavesUserAndOpensHome_refusesWrongPasswordInvalidEmailAndEmptyPassword() {
        val ann = worker()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        type(login, R.id.et_email_login, "ann@example")
        type(login, R.id.et_password, ann.password)
        tap(login, R.id.btn_login)
        assertEquals("Enter valid Email !", error(login, R.id.il_phone))
        type(login, R.id.et_email_login, ann.email)
        type(login, R.id.et_password, "")
        tap(login, R.id.btn_login)
        assertEquals("Password can't be blank!", error(login, R.id.il_password))
        // No dialog at all means the loader never opened: both refusals above happen before any
        // request is sent.
        assertNull("no loader, nothing sent", ShadowDialog.getLatestDialog())

        type(login, R.id.et_password, "wrong")
        tap(login, R.id.btn_login)
        // The wrong password is sent, and the refusal comes back later as an alert. waitFor holds
        // the test until that alert exists, and the user stays logged out.
        waitFor { lastAlert() != null }
        assertEquals("Wrong password", lastAlert())
        assertFalse(UserManager.getInstance().isUserLoggedIN())

        type(login, R.id.et_password, ann.password)
        tap(login, R.id.btn_login)
        // The right password finishes the screen and starts Home. UserManager then holds the
        // user's id and email and the names of service 1 and position 2 taken from the reply.
        waitFor { login.isFinishing }
        assertEquals(HomeActivity::class.java.name, started(login).component!!.className)
        assertTrue(UserManager.getInstance().isUserLoggedIN())
        assertEquals(ann.id, UserManager.getInstance().getGetUserId())
        assertEquals("ann@example.com", user(UserManager.USER_EMAIL))
        assertEquals("Plumbing", user(UserManager.USER_SERVICE_NAME))
        assertEquals("Journeyman Plumber", user(UserManager.USER_POSITION_NAME))
    }

    /**
     * Facebook's own answer can't be had: the profile is set and the screen's callback is driven from
     * there. With [profileLater] the graph request (failing here) answers first and the profile comes after.
     */
    private fun facebookAnswers(screen: Activity, fbId: String, profileLater: Boolean = false) {
        // Profile here is the imported com.facebook.Profile. The explicit import takes precedence
        // over the test helper object Profile declared in this package.
        val profile = Profile(fbId, "Ann", null, "Worker", "Ann Worker", null)
        // With [profileLater] no current profile is set yet, so the screen finds no user when the
        // request first answers.
        Profile.setCurrentProfile(if (profileLater) null else profile)
        // A token for [fbId] with the email permission and the app id from resources. The
        // remaining fields are null.
        val token = AccessToken("token-$fbId", app.getString(R.string.facebook_app_id), fbId, listOf("email"),
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // The SDK's executor is saved so that it can be put back after the call.
        val executor = FacebookSdk.getExecutor()
        // A direct executor makes any work the SDK hands to its executor during invoke run at once
        // on this thread. The request's answer is then in before the profile is set.
        if (profileLater) FacebookSdk.setExecutor { it.run() }
        // facebookGraphRequest is private, so it is reached through reflection and made
        // accessible. getDeclaredMethod looks only at the activity's own class and needs exactly
        // one LoginResult parameter, otherwise it throws.
        screen.javaClass.getDeclaredMethod("facebookGraphRequest", LoginResult::class.java)
            .apply { isAccessible = true }
            .invoke(screen, LoginResult(token, setOf("email"), setOf()))
        // Restored in both cases; when profileLater is false the executor was never replaced.
        FacebookSdk.setExecutor(executor)
        // The first idle handles what the request posted. Only then is the profile set and the
        // looper idled again, so the screen sees the profile arrive after the request's answer.
        if (profileLater) {
            shadowOf(Looper.getMainLooper()).idle()
            Profile.setCurrentProfile(profile)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun facebookLoginWithLinkedIdOpensHome_unknownIdShowsMessage() {
        val ann = worker(fbId = "fb-100")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // "fb-999" matches no user, so the reply is an alert and nobody is logged in.
        facebookAnswers(login, "fb-999")
        waitFor { lastAlert() != null }
        assertEquals("No account is linked to this Facebook login, please sign up", lastAlert())
        assertFalse(UserManager.getInstance().isUserLoggedIN())

        // "fb-100" is the id given to worker, so the same screen now logs that user in and opens
        // Home.
        facebookAnswers(login, "fb-100")
        waitFor { login.isFinishing }
        assertEquals(HomeActivity::class.java.name, started(login).component!!.className)
        assertEquals(ann.id, UserManager.getInstance().getGetUserId())
        assertEquals("Plumbing", user(UserManager.USER_SERVICE_NAME))
    }

    @Test
    fun signUpStopsAtFirstFailingFieldThenHandsFourExtrasToCompleteProfile() {
        val reg = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        // The Facebook answer comes first and its profile later. Its id "fb-7" is what the form
        // later hands on as FACEBOOK_ID.
        facebookAnswers(reg, "fb-7", profileLater = true)
        type(reg, R.id.et_name, "Ann Worker")
        type(reg, R.id.et_email, "ann@")
        type(reg, R.id.et_password, "secret1")
        type(reg, R.id.et_confirm_password, "other")
        tap(reg, R.id.btn_next)
        // Only the email error shows. Checking stops at the first failing field, so the mismatched
        // confirm password has no error yet.
        assertEquals("Enter valid Email!", error(reg, R.id.il_email))
        assertNull(error(reg, R.id.il_confirm_password))

        type(reg, R.id.et_email, "ann@example.com")
        tap(reg, R.id.btn_next)
        assertEquals("Confirm Password should be same!", error(reg, R.id.il_confirm_password))
        // Nothing is started while any field fails.
        assertNull(shadowOf(reg).peekNextStartedActivity())

        type(reg, R.id.et_confirm_password, "secret1")
        tap(reg, R.id.btn_next)
        // With every field valid, Next starts CompleteProfileActivity. The name, email, password
        // and Facebook id go with it as extras.
        val next = started(reg)
        assertEquals(CompleteProfileActivity::class.java.name, next.component!!.className)
        assertEquals("Ann Worker", next.getStringExtra(Constants.NAME))
        assertEquals("ann@example.com", next.getStringExtra(Constants.EMAIL))
        assertEquals("secret1", next.getStringExtra(Constants.PASSWORD))
        assertEquals("fb-7", next.getStringExtra(Constants.FACEBOOK_ID))
    }

    @Test
    fun completeProfileChecksFieldsPicksServiceAndPositionAndSignsUp_usedEmailShowsMessage() {
        // This user takes the email first, so the sign up below is refused until the user is
        // removed.
        backend.addUser("Someone", "ann@example.com", "x", "5550000000", "20002", 1, 1)
        // The same four extras that RegistrationActivity sends.
        val intent = Intent(app, CompleteProfileActivity::class.java)
            .putExtra(Constants.NAME, "Ann Worker").putExtra(Constants.EMAIL, "ann@example.com")
            .putExtra(Constants.PASSWORD, "secret1").putExtra(Constants.FACEBOOK_ID, "fb-7")
        // The controller is kept so that the activity can be recreated later in the test.
        val controller = Robolectric.buildActivity(CompleteProfileActivity::class.java, intent).setup()
        var cp = controller.get()

        // Each tap shows only the first failing check, in this order: phone, zip, service,
        // position.
        tap(cp, R.id.btn_sign_up)
        assertEquals("Enter Valid Mobile!", error(cp, R.id.il_phone))
        type(cp, R.id.et_phone, "5551234567")
        tap(cp, R.id.btn_sign_up)
        assertEquals("Zip Code can't be blank!", error(cp, R.id.il_zip))
        type(cp, R.id.et_zip, "10001")
        tap(cp, R.id.btn_sign_up)
        assertEquals("Select Service/Trade Category", lastAlert())

        // first tap fetches the services, the reply opens the sheet
        tap(cp, R.id.rl_service)
        // Waits until the sheet fragment exists and has its view, which happens after the services
        // reply.
        waitFor { cp.supportFragmentManager.fragments.any { it is BottomSheetBankName && it.view != null } }
        // recreate returns a new activity instance, so cp is reassigned. The sheet is then looked
        // up in the new fragment manager, where it still lists the services.
        cp = controller.recreate().get() // a rotation: the sheet comes back with the services
        val serviceSheet = cp.supportFragmentManager.fragments.first { it is BottomSheetBankName }
        // Electrical and its position Licensed Electrician are what the Backend later stores as
        // service 2 and position 5.
        pick(serviceSheet.requireView().findViewById(R.id.listView_bank_name), "Electrical")
        assertEquals("Electrical", cp.findViewById<TextView>(R.id.tv_service).text)
        tap(cp, R.id.btn_sign_up)
        assertEquals("Select Position Type", lastAlert())

        tap(cp, R.id.rl_position)
        // The position sheet is a BottomSheetDialog, found as the latest dialog rather than among
        // the fragments.
        val positionSheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        pick(positionSheet.findViewById(R.id.listView_bank_name)!!, "Licensed Electrician")
        assertEquals("Licensed Electrician", cp.findViewById<TextView>(R.id.tv_position).text)

        tap(cp, R.id.btn_sign_up)
        // The used email is refused by the reply, and the screen stays open with the form still
        // filled.
        waitFor { lastAlert() == "Email already registered" }
        assertFalse(cp.isFinishing)

        backend.users.removeIf { it.name == "Someone" } // the email is free again: the same form goes through
        tap(cp, R.id.btn_sign_up)
        waitFor { cp.isFinishing }
        // The reply starts VerifyOtpActivity with the mobile, the email and FROM_COMPLETE_PROFILE
        // as FROM_PAGE.
        val next = started(cp)
        assertEquals(VerifyOtpActivity::class.java.name, next.component!!.className)
        assertEquals("5551234567", next.getStringExtra(Constants.MOBILE))
        assertEquals("ann@example.com", next.getStringExtra(Constants.EMAIL))
        assertEquals(Constants.FROM_COMPLETE_PROFILE, next.getStringExtra(Constants.FROM_PAGE))
        // single asserts exactly one user is left: the new one, holding the form's fields and
        // Facebook id.
        val ann = backend.users.single()
        assertEquals(listOf("Ann Worker", "secret1", "5551234567", "10001", "fb-7"),
            listOf(ann.name, ann.password, ann.phone, ann.zip, ann.fbId))
        assertEquals(2 to 5, ann.serviceId to ann.positionId)
    }

    @Test
    fun verifyOtpAcceptsStandInsOtp_refusesWrongAndShortOne_resendGivesNewOne() {
        val ann = worker()
        val intent = Intent(app, VerifyOtpActivity::class.java).putExtra(Constants.MOBILE, ann.phone)
            .putExtra(Constants.EMAIL, ann.email).putExtra(Constants.FROM_PAGE, Constants.FROM_COMPLETE_PROFILE)
        val otp = Robolectric.buildActivity(VerifyOtpActivity::class.java, intent).setup().get()

        // A two-digit code is refused with the blank-OTP message. The error is set on the EditText
        // itself, not on a TextInputLayout.
        type(otp, R.id.et_otp_remit, "12")
        tap(otp, R.id.btn_verify)
        assertEquals("OTP can't be blank!", otp.findViewById<EditText>(R.id.et_otp_remit).error)

        // Picks a code that is never the user's: "2222" when otp is 1111, and "1111" otherwise.
        type(otp, R.id.et_otp_remit, if (ann.otp == 1111) "2222" else "1111")
        tap(otp, R.id.btn_verify)
        waitFor { lastAlert() != null }
        assertEquals("Invalid OTP", lastAlert())
        assertFalse(otp.isFinishing)

        // resend by email: the stand-in makes a new OTP, and that one is accepted
        tap(otp, R.id.tv_resend)
        // The resend's reply is a toast. Reading ann.otp after it gives the code the Backend now
        // holds.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("OTP sent again to your mobile", ShadowToast.getTextOfLatestToast())

        type(otp, R.id.et_otp_remit, ann.otp.toString())
        tap(otp, R.id.btn_verify)
        waitFor { otp.isFinishing }
        assertEquals(RegistrationSuccessActivity::class.java.name, started(otp).component!!.className)
        // After a code is verified, the user's otp is reset to 0.
        assertEquals(0, ann.otp)
    }

    @Test
    fun registrationSuccessLeadsToLogin() {
        val done = Robolectric.buildActivity(RegistrationSuccessActivity::class.java).setup().get()
        tap(done, R.id.btn_go_login)
        val next = started(done)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The flags equal exactly NEW_TASK | CLEAR_TASK, so Login starts a new task with the back
        // stack cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(done.isFinishing)
    }

    @Test
    fun forgotPasswordSendsOtpShowsOtpPanelAndRightOtpGoesToLogin_emptyEmailRefused() {
        val ann = worker()
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()

        // An empty email is refused with a field error before any request.
        tap(forgot, R.id.btn_forget_password_send_otp)
        assertEquals("Email can't be blank!", error(forgot, R.id.il_email_forgot))

        type(forgot, R.id.et_email_forgot, ann.email)
        type(forgot, R.id.et_mobile_forgot, ann.phone)
        tap(forgot, R.id.btn_forget_password_send_otp)
        // Once the send-OTP reply is handled, the OTP panel shows and the middle form is hidden.
        waitFor { forgot.findViewById<View>(R.id.layout_verify).visibility == View.VISIBLE }
        assertEquals(View.GONE, forgot.findViewById<View>(R.id.rl_middle).visibility)

        // The user's current otp from the Backend is typed, so verifying succeeds and Login
        // starts.
        type(forgot, R.id.et_otp_forgot, ann.otp.toString())
        tap(forgot, R.id.btn_verify_forgot)
        waitFor { forgot.isFinishing }
        assertEquals(LoginActivity::class.java.name, started(forgot).component!!.className)
    }

    @Test
    fun searchFiltersKeepNamesContainingTypedTextIgnoringCase() {
        // A bare Activity only gives the adapters a context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Copies the Backend catalogue into the app's model classes: each Service with its
        // positions as PositionSer, keeping ids, names and statuses.
        val services = ArrayList(backend.catalogue.services.map { s ->
            Service(s.id, ArrayList(s.position.map { PositionSer(it.id, it.position_name, it.service_id, it.status) }),
                s.service_name, s.status)
        })
        val serviceAdapter = ServiceListProfileAdapter(activity, services)
        val positionAdapter = PositionListAdapter(activity, services.first { it.service_name == "Plumbing" }.position)

        // Runs [text] through the adapter's filter and returns the names, given by [name], of the
        // rows left in order.
        fun <T> filtered(adapter: android.widget.ArrayAdapter<T>, text: String, name: (T) -> String): List<String> {
            // The filtering that a device runs on the filter's own thread leaves the shown rows alone.
            val shown = adapter.count
            // Calls the protected performFiltering directly, as a filter's worker thread does. The
            // shown count must stay the same, since shown rows should change only when results are
            // published.
            Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java)
                .apply { isAccessible = true }.invoke(adapter.filter, text)
            assertEquals(shown, adapter.count)
            var done = false
            // filter publishes its result on the main thread and then calls the listener, which
            // sets done. waitFor holds the test until then, so the rows are read after publishing.
            adapter.filter.filter(text) { done = true }
            waitFor { done }
            return (0 until adapter.count).map { name(adapter.getItem(it)!!) }
        }
        // "inG" matches regardless of case, so every service containing "ing" is kept, in
        // catalogue order.
        assertEquals(listOf("Plumbing", "Roofing", "Landscaping", "House Cleaning"),
            filtered(serviceAdapter, "inG") { it.service_name })
        // An empty text keeps all 6 services.
        assertEquals(6, filtered(serviceAdapter, "") { it.service_name }.size)
        assertEquals(listOf("Master Plumber"), filtered(positionAdapter, "MASTER") { it.position_name })
        // No Plumbing position contains "roof", so no rows are left.
        assertEquals(emptyList<String>(), filtered(positionAdapter, "roof") { it.position_name })
    }
}
