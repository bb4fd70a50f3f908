/*
 * Shows a map of reviewed places near the user and opens a service's review list when a marker's
 * info window is tapped. Location fixes arrive through the GPS callbacks this class overrides, and
 * each location change stores the position and posts it in a "getReviews" request through
 * RetroClient. The reply comes back to onSuccess, which draws one marker per review, widens the
 * shared bounds builder, and then animates the camera to fit those bounds. The map is usable only
 * after the async callback assigns googleMap, and both setUpMap and marker drawing rely on that.
 */
package com.jalnevex.sixstar.uiPage.ui.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.GetReviewLatLngResponse
import com.jalnevex.sixstar.model.GetReviewRequest
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.uiPage.ReviewListingActivity
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.GPSManagerFragment
import com.jalnevex.sixstar.utility.Utils
import retrofit2.Call
import retrofit2.Response

class HomeFragment : GPSManagerFragment(), RetrofitListener {

    private lateinit var homeViewModel: HomeViewModel
    /**
     * Created in onCreateView with this fragment as the listener, so replies land in onSuccess or
     * onFailure.
     */
    private var networkClient: RetroClient? = null
    /**
     * Set by the GPS callbacks and read when the request is built, so it must be assigned before
     * getReviewLanLngAPICall runs.
     */
    private lateinit var currentLatLngHome: LatLng
    lateinit var googleMap: GoogleMap
    private var hud: KProgressHUD? = null
    /**
     * Request code sent with the permission request in setUpMap.
     */
    private val MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1
    /**
     * Collects every marker position and is never reset here, so bounds built later cover all
     * markers drawn since the fragment was created, including those from earlier replies.
     */
    var builder = LatLngBounds.Builder()

    /**
     * Runs once the map has loaded; googleMap is lateinit and stays unassigned until then, so
     * setUpMap and drawMarker depend on this having fired.
     */
    private val callback = OnMapReadyCallback { googleMap ->
        this.googleMap = googleMap
        setUpMap()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val textView: TextView = root.findViewById(R.id.text_home)
        val write_Review_btn: Button = root.findViewById(R.id.btn_write_review)
        // The map is a child fragment of the inflated layout, so it is looked up through
        // childFragmentManager; if it is absent, no map callback is registered.
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?

        mapFragment?.getMapAsync(callback)

        networkClient = RetroClient(activity, this)
        write_Review_btn.setOnClickListener {
            // Selecting the dashboard tab lets the bottom navigation switch screens instead of
            // this fragment starting one.
            requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        }

        return root
    }


    /**
     * The first fix is only stored; no request is sent until onLocationChanged.
     */
    override fun onGpsReady(currentLatLng: LatLng?) {
        currentLatLngHome = currentLatLng!!
    }

    override fun onGpsPermissionDisabled() {
        val context = activity
        if (context != null) {
            Utils.showAlertDialog(context, "You have disabled GPS.")
        }
    }

    override fun onLocationChanged(newLocation: LatLng?) {
        currentLatLngHome = newLocation!!
        // Every location update sends a fresh request, so markers are added again for each fix.
        getReviewLanLngAPICall()
    }

    fun setUpMap() {
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL

        // Either fine or coarse permission is enough to continue; only when both are missing is a
        // request made, and it asks for fine location.
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            )

            // Returns before the location layer is enabled, because isMyLocationEnabled throws a
            // SecurityException without a location permission.
            return
        }
        googleMap.isMyLocationEnabled = true
        googleMap.isTrafficEnabled = true
        googleMap.isIndoorEnabled = true
        googleMap.isBuildingsEnabled = true
        googleMap.uiSettings.isZoomControlsEnabled = true
    }

    /**
     * Adds one marker at point, with the service id as its title and the name paired with the
     * rating as its tag, which the info window adapter reads.
     */
    private fun drawMarker(
        point: LatLng,
        pLoc: String,
        rating: Float,
        address: String,
        service_id: Int
    ) {
        // Creating an instance of MarkerOptions
        val markerOptions =
            MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))

        // Setting latitude and longitude for the marker

        markerOptions.position(point)
        markerOptions.title(service_id.toString())
        // Widens the shared bounds so that the camera fit in onSuccess includes this point.
        builder.include(point)

        // Setting the adapter on each call replaces the previous one; getInfoWindow returning null
        // keeps the default window frame around the contents built here.
        googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View? {
                val v: View = layoutInflater.inflate(R.layout.map_custom_infowindow, null)
                val nameTv = v.findViewById<TextView>(R.id.name)
                val reviewTv = v.findViewById<TextView>(R.id.review_number)
                val ratingBar = v.findViewById<RatingBar>(R.id.rating_bar)
                val addressTv = v.findViewById<TextView>(R.id.address)
                // Each marker carries its own service name and rating, so the one adapter
                // serves every marker.
                val (markerName, markerRating) = marker.tag as Pair<String, Float>
                nameTv.text = markerName
                ratingBar.rating = markerRating
                reviewTv.text = "($markerRating)"

                return v
            }

            override fun getInfoWindow(marker: Marker): View? {
                return null
            }

        })
        // The tag is set before showInfoWindow so the adapter can read it; Google Maps shows one
        // info window at a time, so after the loop the last drawn marker's window stays open.
        googleMap.addMarker(markerOptions).apply { tag = pLoc to rating }.showInfoWindow()
        // The marker title holds the service id passed on to the review list
        googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker) {
                val i = Intent(activity, ReviewListingActivity::class.java)
                // Parses the title back to the Int id that was stored from service_id.
                i.putExtra(Constants.SERVICE_ID, marker.title.toInt())
                startActivity(i)

            }
        })

    }

    /**
     * Hides the keyboard, then sends the stored position as a request whose name must match the
     * "getReviews" case in onSuccess.
     */
    private fun getReviewLanLngAPICall() {
        activity?.let {
            val sendBtn: AppCompatButton = view!!.findViewById(R.id.btn_write_review)
            Utils.hideKeyBoard(sendBtn, it)
        }

        if (Utils.isInternetON()) {
            val request =
                GetReviewRequest().apply {
                    this.lat = currentLatLngHome.latitude
                    this.lng = currentLatLngHome.longitude
                }

            // A loader still up for an earlier fix is closed first, so none is left behind.
            hud?.let { Utils.dismissLoader(it) }
            hud = context?.let { Utils.showLoader(it) }
            // The call runs asynchronously, and the "getReviews" name is what onSuccess switches
            // on before it casts the body.
            networkClient!!.makeHttpRequest(
                networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                    .getReviewLatLngApiCall(request),
                "getReviews"
            )

        } else {
            // When offline, any loader still showing is closed and an alert is shown instead of
            // sending a request.
            hud?.let { Utils.dismissLoader(it) }
            context?.let { Utils.showAlertDialog(it, "No Internet!") }
        }
    }

    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        // Closes the loader shown before the request, whatever method replied.
        Utils.dismissLoader(hud!!)
        when (method_name) {
            "getReviews" -> {
                try {
                    // A body of another type makes this cast throw, and the surrounding catch
                    // absorbs it.
                    val reviewLatLngResponse = response?.body() as GetReviewLatLngResponse?
                    if (reviewLatLngResponse != null) {
                        // A status of 1 means reviews were returned; any other value shows the
                        // no-review alert and leaves the map unchanged.
                        if (reviewLatLngResponse.status == 1) {

                            for (reviewLatLngData in reviewLatLngResponse.data.review) {
                                val currentLatLng = LatLng(
                                    reviewLatLngData.address.lat.toDouble(),
                                    reviewLatLngData.address.lng.toDouble()
                                )
                                drawMarker(
                                    currentLatLng,
                                    reviewLatLngData.service,
                                    reviewLatLngData.get_review.rating.toFloat(),
                                    "",
                                    reviewLatLngData.get_review.serviceId
                                )
                            }

                            // build() throws IllegalStateException if no point was ever included,
                            // for example on an empty review list with no earlier markers, and the
                            // outer catch then skips the camera move.
                            val bounds: LatLngBounds = builder.build()

                            val width = resources.displayMetrics.widthPixels

                            val height = resources.displayMetrics.heightPixels

                            // The padding is a tenth of the screen width; a screen 1080 px wide
                            // gives 108 px.
                            val padding = (width * 0.10).toInt()

                            try {
                                // Passing the width and height explicitly lets the bounds be
                                // fitted without the map's own measured size; any error here is
                                // ignored and the drawn markers remain.
                                val cu =
                                    CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
                                googleMap.animateCamera(cu)
                            } catch (ex: Exception) {

                            }

                        } else {
                            activity?.let {
                                Utils.showAlertDialog(it, "No Review Available.")
                            }
                            return
                        }
                    }
                } catch (exception: Exception) {
                }
            }

        }
    }

    /**
     * A network failure closes the loader, shows the same no-review alert as a non-1 status and
     * logs the message.
     */
    override fun onFailure(errorMessage: String?) {
        Utils.dismissLoader(hud!!)

        activity?.let { Utils.showAlertDialog(it, "No Review Available.") }
        Log.e("home api error", errorMessage.toString())
    }

}
