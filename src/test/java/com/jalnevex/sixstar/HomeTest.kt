/*
 * Tests the home shell's tabs, the map of reviews around the device's location and the review list
 * of a service, under Robolectric. Home sets the scene. logIn adds a Backend user and caches the
 * same user in UserManager. postReview posts reviews through a raw HTTP call to the app's
 * base_url. sendLocation feeds GPS fixes through the shadow LocationManager. Each fix leads to a
 * review request whose loader is a plain Dialog, so waitForReply and waitForNoLoader wait on that
 * dialog. The map and list tests grant location before building the activity.
 */
package com.jalnevex.sixstar

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalnevex.backend.Backend
import com.jalnevex.sixstar.TestSupport.lastAlert
import com.jalnevex.sixstar.TestSupport.waitFor
import com.jalnevex.sixstar.model.ServiceParent
import com.jalnevex.sixstar.uiPage.HomeActivity
import com.jalnevex.sixstar.uiPage.ReviewListingActivity
import com.jalnevex.sixstar.uiPage.ui.dashboard.DashboardFragment
import com.jalnevex.sixstar.uiPage.ui.home.HomeFragment
import com.jalnevex.sixstar.uiPage.ui.profile.ProfileFragment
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
import java.net.HttpURLConnection
import java.net.URL

/** Helpers shared by the Home-tab tests: a logged-in worker, reviews posted to the stand-in, GPS fixes. */
object Home {
    /**
     * Adds the user with service 1 and position 1. The same user is cached as logged in, with the
     * matching names "Plumbing" and "Apprentice Plumber" and ids "1" and "1".
     */
    fun logIn(backend: Backend): Backend.User =
        backend.addUser("Ann Worker", "ann@example.com", "secret1", "5551234567", "10001", 1, 1).also {
            UserManager.getInstance().loginUser(it.name, it.id, it.phone, it.email, "", it.zip, true)
            UserManager.getInstance().saveServicePosition("Plumbing", "Apprentice Plumber", "1", "1")
        }

    /** Posts a review through the stand-in's own review call, as the app does. */
    fun postReview(userId: Int, serviceIds: String, lat: Double, lng: Double, rating: Int, contact: String) {
        // The URL is the app's base_url resource followed by "api/postReview", sent as a JSON
        // POST.
        val c = URL(RuntimeEnvironment.getApplication().getString(R.string.base_url) + "api/postReview").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use {
            // [serviceIds] is a comma list ending in a comma, such as "1,2,", and is sent as one
            // string. lat and lng go inside the address object.
            it.write(("{\"userId\":$userId,\"rating\":$rating,\"serviceId\":\"$serviceIds\",\"onSitePOintOfContact\":\"$contact\"," +
                "\"recommened\":true,\"preferWorkAgain\":true,\"address\":{\"lat\":$lat,\"lng\":$lng}}").toByteArray())
        }
        // Reading the body waits for the reply. The reply must contain status 1, or the test fails
        // here.
        assertTrue(c.inputStream.reader().readText().contains("\"status\":1"))
    }

    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** A GPS fix at [lat]/[lng], taken [second]s after boot (later fixes need a later time); [handle] it at once or with the next. */
    fun sendLocation(activity: Activity, lat: Double, lng: Double, second: Long = 1, handle: Boolean = true) {
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager for GPS.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Both clocks come from [second]. For example, 60 gives a time of 60 000 ms and an
            // elapsed realtime of 60 000 000 000 ns.
            latitude = lat; longitude = lng; time = second * 1000; elapsedRealtimeNanos = second * 1_000_000_000
        })
        // Without [handle], the work posted for the fix stays queued for the caller to run.
        if (handle) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Two fixes, each handled at once and nothing else, so both requests are out before either reply is handled. */
    fun sendTwoLocations(activity: Activity, lat: Double, lng: Double) {
        // Runs earlier queued work first, so the two runOneTask calls below handle only the fixes'
        // tasks.
        shadowOf(Looper.getMainLooper()).idle()
        sendLocation(activity, lat, lng, 60, handle = false)
        // The second fix is 0.001 degrees further north and 60 seconds later, so it counts as a
        // newer location.
        sendLocation(activity, lat + 0.001, lng, 120, handle = false)
        // Runs exactly two queued tasks. Both fixes are handled and both requests go out, while
        // the replies queued after them wait.
        repeat(2) { shadowOf(Looper.getMainLooper()).runOneTask() }
    }

    /**
     * The fragment the nav host shows, read as its child fragment manager's primary navigation
     * fragment.
     */
    fun shown(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until the reply that the loader (KProgressHUD's plain Dialog) stood for has been handled. */
    fun waitForReply() = waitFor { ShadowDialog.getLatestDialog()?.let { it.javaClass != Dialog::class.java || !it.isShowing } ?: false }

    /** Waits until no loader shows, the replies they stood for handled. */
    fun waitForNoLoader() = waitFor { ShadowDialog.getShownDialogs().none { it.javaClass == Dialog::class.java && it.isShowing } }
}

/** The home shell, the map of nearby reviews, a service's reviews. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var backend: Backend
    private lateinit var user: Backend.User

    @Before
    fun setUp() {
        backend = TestSupport.setUp()
        user = Home.logIn(backend)
    }

    @Test
    fun eachTabShowsItsFragmentAndLabel() {
        // The title lambda reads the toolbar anew on each call, so it follows every tab switch.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val title = { home.findViewById<Toolbar>(R.id.toolbar_home).title.toString() }
        assertTrue(Home.shown(home) is HomeFragment)
        assertEquals("Home", title())
        // The write-review button switches to the Dashboard tab and its label.
        Home.tap(home, R.id.btn_write_review)
        assertTrue(Home.shown(home) is DashboardFragment)
        assertEquals("Write a Review", title())
        Home.tap(home, R.id.navigation_profile)
        assertTrue(Home.shown(home) is ProfileFragment)
        assertEquals("Profile", title())
        Home.tap(home, R.id.navigation_home)
        assertTrue(Home.shown(home) is HomeFragment)
        assertEquals("Home", title())
    }

    @Test
    fun theReviewsAroundTheLocationShowAsMarkersWhoseInfoWindowOpensThatServicesReviews() {
        // Two nearby reviews: service 2 rated 4 with contact "Tenant", and service 3 rated 2 with
        // "Homeowner".
        Home.postReview(user.id, "2,", 40.7128, -74.0060, 4, "Tenant")
        Home.postReview(user.id, "3,", 40.7200, -74.0100, 2, "Homeowner")
        Home.grantLocation()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A fix close to both reviews starts the nearby request. waitForReply holds the test until
        // its loader is gone.
        Home.sendLocation(home, 40.7130, -74.0062)
        Home.waitForReply()
        val map = home.findViewById<ViewGroup>(R.id.map)
        // The map's first child holds one view per marker, and its last child is the open info
        // window.
        val markers = map.getChildAt(0) as ViewGroup
        // Clicking the info window starts ReviewListingActivity. The lambda returns the SERVICE_ID
        // extra, or 0 if it is missing.
        val openedService = {
            map.getChildAt(map.childCount - 1).performClick()
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(ReviewListingActivity::class.java.name, intent.component!!.className)
            intent.getIntExtra("SERVICE_ID", 0)
        }
        val window = { listOf(R.id.name, R.id.review_number).map { map.findViewById<TextView>(it).text.toString() } }
        assertEquals(2, markers.childCount)
        // At first the window shows HVAC (service 3) with its single rating 2 as "(2.0)".
        assertEquals(listOf("HVAC", "(2.0)"), window())
        assertEquals(3, openedService())
        // Clicking the first marker replaces the window rather than adding one, so the map still
        // has two children.
        markers.getChildAt(0).performClick()
        assertEquals(2, map.childCount)
        assertEquals(listOf("Electrical", "(4.0)"), window())
        assertEquals(2, openedService())
        // No alert yet, because reviews were found.
        assertNull(lastAlert())
        // Two fixes at 10, 10 with no reviews near them. Both requests are out before either
        // reply, and once every loader has closed the alert says none were found.
        Home.sendTwoLocations(home, 10.0, 10.0)
        Home.waitForNoLoader()
        assertEquals("No Review Available.", lastAlert())
    }

    /**
     * Opens the list for [serviceId] and sends a fix near the posted reviews. The test below opens
     * 0 and gets groups for every service found.
     */
    private fun reviewList(serviceId: Int): ReviewListingActivity {
        val list = Robolectric.buildActivity(ReviewListingActivity::class.java,
            Intent().putExtra("SERVICE_ID", serviceId)).setup().get()
        Home.sendLocation(list, 40.7130, -74.0062)
        Home.waitForReply()
        return list
    }

    @Test
    fun aServicesReviewsNearTheLocationOneGroupOpenAtATime() {
        Home.postReview(user.id, "2,", 40.7128, -74.0060, 4, "Tenant")
        Home.postReview(user.id, "1,2,", 40.7200, -74.0100, 2, "Homeowner")
        // Far from the fix, so it is left out of the nearby results.
        Home.postReview(user.id, "2,", 34.0522, -118.2437, 5, "Far away")
        Home.grantLocation()
        val lv = reviewList(2).findViewById<ExpandableListView>(R.id.lv_exp)
        val electrical = lv.expandableListAdapter.getGroup(0) as ServiceParent
        assertEquals(1, lv.expandableListAdapter.groupCount)
        assertEquals("Electrical", electrical.service_name)
        // 3.0 is the mean of the two nearby ratings, 4 and 2. The far rating of 5 is not counted.
        assertEquals(3.0, electrical.rating, 0.001)
        // The review posted for "1,2," counts for service 2 as well.
        assertEquals(listOf("Tenant", "Homeowner"), electrical.review.map { it.onSitePOintOfContact })

        val all = reviewList(0).findViewById<ExpandableListView>(R.id.lv_exp)
        // Clicks a group row by its flat list position, the way a finger tap does.
        val tapGroup = { g: Int -> all.performItemClick(null, all.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g.toLong()) }
        // Two groups, for the service ids 1 and 2 in the nearby reviews.
        assertEquals(2, all.expandableListAdapter.groupCount)
        tapGroup(0)
        tapGroup(1)
        // Opening group 1 collapses group 0, so only one group is open at a time.
        assertFalse(all.isGroupExpanded(0))
        assertTrue(all.isGroupExpanded(1))
        val row = all.expandableListAdapter.getChildView(1, 0, false, null, all)
        // Clicks the first child of group 1. Building its view again with row as convertView then
        // shows its selected mark.
        all.performItemClick(row, all.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0)
        all.expandableListAdapter.getChildView(1, 0, false, row, all)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_selected).visibility)
    }

    @Test
    fun noReviewsNearShowsTheEmptyTextAndNoEarlierGroup() {
        Home.postReview(user.id, "2,", 40.7128, -74.0060, 4, "Tenant")
        Home.grantLocation()
        val list = reviewList(2)
        val lv = list.findViewById<ExpandableListView>(R.id.lv_exp)
        assertEquals(1, lv.expandableListAdapter.groupCount)
        Home.sendTwoLocations(list, 10.0, 10.0)
        // The old group is cleared as soon as the new requests go out, before any reply is
        // handled.
        assertEquals("no group shows until a reply", 0, lv.expandableListAdapter.groupCount)
        Home.waitForNoLoader()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tv_no_review).visibility)
        assertEquals(0, lv.expandableListAdapter.groupCount)
    }
}
