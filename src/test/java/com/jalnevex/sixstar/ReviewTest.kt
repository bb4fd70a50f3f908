/*
 * Robolectric tests that drive the Dashboard tab of HomeActivity against the shared in-process
 * Backend, then read what the backend stored or what the form and dialogs show. setUp empties the
 * backend, logs a user in and starts HomeActivity, so each test begins with no reviews.
 * openDashboard, pick, tapAndPick and send fill the form the way a user would. Backend replies
 * arrive only while the main looper runs, so every check of stored data or of a toast follows
 * Home.waitForReply or TestSupport.waitFor. NamingGeocoder replaces Geocoder only in a test whose
 * @Config lists it, which gives that test a known address line.
 */
package com.jalnevex.sixstar

import android.app.AlertDialog
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.textfield.TextInputLayout
import com.jalnevex.backend.Backend
import com.jalnevex.sixstar.TestSupport.lastAlert
import com.jalnevex.sixstar.TestSupport.waitFor
import com.jalnevex.sixstar.interfaces.OnDialogActionListener
import com.jalnevex.sixstar.interfaces.OnSitePointClickListener
import com.jalnevex.sixstar.uiPage.HomeActivity
import com.jalnevex.sixstar.utility.CommomDialogOpen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The host's geocoder, which names every place "12 Main St". */
@Implements(Geocoder::class)
class NamingGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "12 Main St"); latitude = lat; longitude = lng })
}

/** Writing a review (Dashboard tab), and the dialogs of CommomDialogOpen. */
@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private lateinit var backend: Backend
    private lateinit var user: Backend.User
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        // This must come before Home.logIn, because TestSupport.setUp clears the backend's users
        // and logs the app out.
        backend = TestSupport.setUp()
        user = Home.logIn(backend)
        Home.grantLocation()
        // setup() takes the activity through create, start and resume, so its views can be found
        // and tapped at once.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = controller.get()
    }

    private fun <T : View> view(id: Int): T = home.findViewById(id)

    /** Opens the Dashboard tab at a location, its review questions loaded. */
    private fun openDashboard() {
        Home.tap(home, R.id.navigation_dashboard)
        // The first test expects exactly these coordinates to be stored as the review's lat and
        // lng.
        Home.sendLocation(home, 40.7128, -74.0060)
        Home.waitForReply()
    }

    /** Ticks [names] in the list of the dialog that is up (a picker or the multi-select). */
    private fun pick(vararg names: String) {
        // The multi-select is a DialogFragment tagged "multiSelectDialog"; without it, the latest
        // dialog is taken as the picker. Both are cast to the appcompat AlertDialog, so a dialog
        // of any other type throws here.
        val dialog = (home.supportFragmentManager.findFragmentByTag("multiSelectDialog") as DialogFragment?)?.dialog
            ?: ShadowDialog.getLatestDialog()
        val list = (dialog as androidx.appcompat.app.AlertDialog).listView
        for (name in names) {
            // first throws if no item's toString matches, so a label not in the list fails the
            // test at this point.
            val i = (0 until list.count).first { list.adapter.getItem(it).toString() == name }
            list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        }
        // getButton gives null when the dialog has no positive button, and then nothing is
        // pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        Home.waitForReply()
    }

    private fun tapAndPick(id: Int, vararg names: String) {
        Home.tap(home, id)
        // This waits until either kind of list dialog is up, because pick reads whichever dialog
        // is showing at that moment.
        waitFor { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog || home.supportFragmentManager.findFragmentByTag("multiSelectDialog") != null }
        pick(*names)
    }

    /** Fills the form (contact, 4 stars, two reasons, a position, two recommended services), sends and confirms it. */
    private fun send() {
        tapAndPick(R.id.et_point_of_contact, "Tenant")
        view<RatingBar>(R.id.rating_bar_stat).rating = 4f
        tapAndPick(R.id.et_ReviewQuestion, "Paid on time", "Polite and respectful")
        tapAndPick(R.id.et_other_positions, "Licensed Electrician")
        // With the switch on, the form also needs a service, so that service is picked on the next
        // line.
        Home.tap(home, R.id.switch_recommend)
        tapAndPick(R.id.et_other_service, "Electrical", "HVAC")
        Home.tap(home, R.id.btn_submit)
        // Submitting only opens a confirmation alert; its positive button is what sends the
        // review.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The expected text is the message that Backend.postReview returns on success, so this
        // waits for the stored reply.
        waitFor { ShadowToast.getTextOfLatestToast() == "Thank you, your review is posted" }
    }

    @Test
    @Config(shadows = [NamingGeocoder::class])
    fun aReviewWrittenOnTheDashboardIsStored() {
        openDashboard()
        // This name comes from NamingGeocoder, since the test's @Config installs it.
        assertEquals("12 Main St", view<TextView>(R.id.tv_current_address).text.toString())
        Home.tap(home, R.id.btn_submit)
        Home.tap(home, R.id.tv_additional_address)
        view<EditText>(R.id.et_address_one_extra).setText("Suite 4")
        send()

        val r = backend.reviews.single()
        // Worked example: picking "Licensed Electrician" is expected to give industryId 5, and
        // "Electrical" and "HVAC" serviceIds 2 and 3.
        assertEquals(listOf(user.id, 5, 2, 3), listOf(r.userId, r.industryId) + r.serviceIds)
        // "Paid on time" and "Polite and respectful" are expected to give question ids 1 and 3.
        assertEquals(listOf(1, 3), r.questionIds)
        assertEquals(4.0, r.rating, 0.0)
        assertEquals("Tenant", r.onSitePOintOfContact)
        assertTrue(r.recommended)
        assertEquals(listOf(40.7128, -74.0060), listOf(r.lat, r.lng))
        // formattedAddress is the geocoder's line and customAddress is the text typed into the
        // extra address field.
        assertEquals("12 Main St" to "Suite 4", r.formattedAddress to r.customAddress)
        // After a successful send, every field is empty, the rating is back to 0 and no error is
        // left on the contact field.
        assertEquals(listOf("", "", "", ""), listOf(R.id.et_point_of_contact, R.id.et_ReviewQuestion, R.id.et_other_positions,
            R.id.et_address_one_extra).map { view<EditText>(it).text.toString() })
        assertEquals(0f, view<RatingBar>(R.id.rating_bar_stat).rating)
        assertNull(view<TextInputLayout>(R.id.il_point_of_contact).error)
    }

    @Test
    fun anAddressFoundInThePlacesSearchReplacesTheLocationsOne() {
        openDashboard()
        Home.tap(home, R.id.tv_change_address)
        // HomeActivity is paused and stopped as it would be under the search screen; it is
        // restarted before the result is delivered and resumed after it.
        controller.pause().stop()
        // This is the intent that tapping tv_change_address started for a result; it is reused to
        // build the search activity and to return its result.
        val started = shadowOf(home).nextStartedActivityForResult
        val search = Robolectric.buildActivity(AutocompleteActivity::class.java, started.intent).setup().get()
        // The search activity's geocoder shadow answers the lookup with this single London
        // address.
        shadowOf(search.geocoder).setFromLocation(listOf(Address(Locale.US).apply {
            setAddressLine(0, "1 Abbey Rd, London"); latitude = 51.532; longitude = -0.177 }))
        // The search form is reached by child position, with the EditText first and the button
        // that searches second, so a change in layout order breaks this test.
        val form = search.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("1 Abbey Rd")
        form.getChildAt(1).performClick()
        waitFor { search.isFinishing }
        controller.restart()
        shadowOf(home).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        controller.resume()
        assertEquals("1 Abbey Rd, London", view<TextView>(R.id.tv_current_address).text.toString())
        send()
        val r = backend.reviews.single()
        // The stored coordinates and name come from the search result, not from the 40.7128,
        // -74.0060 fix sent earlier.
        assertEquals(listOf(51.532, -0.177, "1 Abbey Rd, London"), listOf(r.lat, r.lng, r.formattedAddress))
    }

    @Test
    fun eachMissingPartShowsItsMessageAndSendsNothing_theSwitchAsSentDecidesRecommend() {
        // Order of checks traced below: contact (a field error, no alert), rating, reason,
        // address, then a service only while recommending.
        Home.tap(home, R.id.navigation_dashboard) // no GPS fix yet
        Home.waitForReply()
        Home.tap(home, R.id.btn_submit)
        assertEquals("Point of Contact can't be blank!", view<TextInputLayout>(R.id.il_point_of_contact).error?.toString())
        // The missing contact shows up only as a field error, so no alert has been raised yet.
        assertNull(lastAlert())
        view<EditText>(R.id.et_point_of_contact).setText("Tenant")
        Home.tap(home, R.id.btn_submit)
        assertEquals("Please give rating.", lastAlert())
        view<RatingBar>(R.id.rating_bar_stat).rating = 3f
        Home.tap(home, R.id.btn_submit)
        assertEquals("Please Choose reason of a start review?", lastAlert())
        tapAndPick(R.id.et_ReviewQuestion, "Paid on time")
        Home.tap(home, R.id.btn_submit) // not recommending: no other service is asked for
        assertEquals("Please choose the address.", lastAlert())
        // A fix with no place name is enough to pass the address check.
        Home.sendLocation(home, 40.7128, -74.0060) // the default geocoder has no name for the place
        Home.tap(home, R.id.switch_recommend)
        Home.tap(home, R.id.btn_submit)
        assertEquals("Select Service/Trade Category", lastAlert())
        tapAndPick(R.id.et_other_service, "Electrical")
        Home.tap(home, R.id.btn_submit)
        // The negative button cancels the confirmation, so nothing is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Home.tap(home, R.id.switch_recommend)
        assertTrue(backend.reviews.isEmpty())

        // The switch is now off again although a service is still picked; the stored review must
        // say not recommended.
        Home.tap(home, R.id.btn_submit)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { backend.reviews.isNotEmpty() }
        assertFalse(backend.reviews.single().recommended)
    }

    @Test
    fun theContactListOpensOnADashboardFirstShownOffline() {
        val network = shadowOf(home.getSystemService(ConnectivityManager::class.java))
        // The current network info is kept so it can be restored after the offline step.
        val online = home.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // A null active network makes the tab show its "No Internet!" alert.
        network.setActiveNetworkInfo(null)
        Home.tap(home, R.id.navigation_dashboard)
        assertEquals("No Internet!", lastAlert())
        network.setActiveNetworkInfo(online)
        // The contact picker must still open once the network is back, even though the tab was
        // first shown offline.
        tapAndPick(R.id.et_point_of_contact, "Tenant")
        assertEquals("Tenant", view<EditText>(R.id.et_point_of_contact).text.toString())
    }

    @Test
    fun commonDialogsReportTheChoiceToTheirListener() {
        val answers = mutableListOf<String>()
        // Tapping tv_yes and then tv_no in a new dialog each time should report "Yes" and then
        // "No".
        for (id in listOf(R.id.tv_yes, R.id.tv_no)) {
            CommomDialogOpen.showSitePointDialogWithListener(home, object : OnSitePointClickListener {
                override fun onSelectedPointOk(selected: String) { answers += selected }
            })
            val dialog = ShadowDialog.getLatestDialog() as AppCompatDialog
            dialog.findViewById<View>(id)!!.performClick()
            assertTrue(!dialog.isShowing)
        }
        // Only the positive button should call onSelectOk, so these two presses add a single "OK".
        for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            CommomDialogOpen.showSimpleAlertWithListener(home, "Log out", "Sure?", object : OnDialogActionListener {
                override fun onSelectOk() { answers += "OK" }
            })
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            // Idling the main looper runs anything the button click posted before the next dialog
            // is opened.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("Yes", "No", "OK"), answers)
    }
}
