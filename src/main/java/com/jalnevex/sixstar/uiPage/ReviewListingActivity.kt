/*
 * Shows the reviews for one service, fetched for the device's current location, in an expandable
 * list. The service id comes from the launching intent. Each location update from the GPS base
 * class stores the position and rebuilds the list, which empties the adapter, shows a loader and
 * posts a request through RetroClient. The reply arrives in onSuccess or onFailure, which dismiss
 * the loader and either swap in the returned services or show the empty-state text. The group and
 * child listeners flip selection flags on the same services list the adapter shows, and
 * lastExpandedPosition keeps a single group open.
 */
package com.jalnevex.sixstar.uiPage

import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import com.google.android.gms.maps.model.LatLng
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.adapter.CategoryItemListAdapter
import com.jalnevex.sixstar.model.GetMainReviewListResponse
import com.jalnevex.sixstar.model.GetServiceReviewListRequest
import com.jalnevex.sixstar.model.ServiceParent
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.GPSManagerActivity
import com.jalnevex.sixstar.utility.Utils
import kotlinx.android.synthetic.main.activity_review_list.*
import retrofit2.Call
import retrofit2.Response

class ReviewListingActivity : GPSManagerActivity(), RetrofitListener {
    private var listCustomAdapter: CategoryItemListAdapter? = null
    private var networkClient: RetroClient? = null
    private var hud: KProgressHUD? = null
    /**
     * Stays 0 when the intent has no SERVICE_ID extra, and that 0 is then sent as service_id.
     */
    private var service_Id = 0
    /**
     * Set by onGpsReady or onLocationChanged. getReviewListAPICall reads it, and that only runs
     * from onLocationChanged after the assignment, so it is set by then.
     */
    private lateinit var currentLatLngReview: LatLng
    private var listDataHeader: ArrayList<ServiceParent>? = null
    /**
     * -1 means no group has been expanded since the list was shown.
     */
    private var lastExpandedPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_list)
        // This activity is passed as both arguments, and replies come back through onSuccess and
        // onFailure under the tag given to makeHttpRequest.
        networkClient = RetroClient(this@ReviewListingActivity, this@ReviewListingActivity)

        service_Id = intent.getIntExtra(Constants.SERVICE_ID, 0)

        iv_back_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

    }

    /**
     * Every location update rebuilds the adapter and sends a new request, so the list reloads each
     * time the position changes. A null location throws here.
     */
    override fun onLocationChanged(newLocation: LatLng?) {
        currentLatLngReview = newLocation!!
        initSubCatExpandableAdapter();
    }

    /**
     * Only stores the position. Loading waits for onLocationChanged.
     */
    override fun onGpsReady(currentLatLng: LatLng?) {
        currentLatLngReview = currentLatLng!!
    }

    override fun onGpsPermissionDisabled() {
        Utils.showAlertDialog(this@ReviewListingActivity, "You have disabled GPS.")
    }


    private fun getReviewListAPICall() {
        Utils.hideKeyBoard(tv_ReviewList, this@ReviewListingActivity)
        // Without a connection no request is made, so only an existing loader is closed and the
        // alert is shown.
        if (Utils.isInternetON()) {
            val reviewListReq = GetServiceReviewListRequest()
            reviewListReq.lat = currentLatLngReview.latitude
            reviewListReq.lng = currentLatLngReview.longitude
            reviewListReq.service_id = service_Id

            // Each call closes and replaces hud, and onSuccess and onFailure dismiss whichever
            // loader is current.
            hud?.let { Utils.dismissLoader(it) }
            hud = Utils.showLoader(this@ReviewListingActivity)
            // The "getServiceReviews" tag sent with this call is the string onSuccess matches
            // before it reads the body.
            val manager: RetroClient.RestInterface = networkClient!!.retrofit.create(
                RetroClient.RestInterface::class.java
            )
            networkClient!!.makeHttpRequest(
                manager.getServiceReviewListApiCall(
                    reviewListReq
                ), "getServiceReviews"
            )
        } else {
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            Utils.showAlertDialog(this@ReviewListingActivity, "No Internet!")
        }
    }

    /**
     * Runs on every location update. Each setOn...Listener call below replaces the listener set by
     * the previous run, so the handlers do not stack.
     */
    private fun initSubCatExpandableAdapter() {
        // This is reset before the request, and the list shows it empty, so the listeners never
        // read past it. onSuccess replaces it with the response's services, which the adapter
        // and the listeners then share.
        listDataHeader = ArrayList<ServiceParent>()
        listCustomAdapter = CategoryItemListAdapter(this@ReviewListingActivity, listDataHeader)
        lv_exp.setAdapter(listCustomAdapter)

        getReviewListAPICall()


        lv_exp.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(
                parent: ExpandableListView,
                v: View?,
                groupPosition: Int,
                id: Long
            ): Boolean {
                // Returning false leaves expand and collapse to ExpandableListView, which is what
                // triggers onGroupExpand below.
                return false
            }
        })

        lv_exp.setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
            override fun onGroupExpand(groupPosition: Int) {
                // The flag flips only on expand, not on collapse, and only for groups with a name.
                // Starting from false, the first expand sets it true, a collapse leaves it true,
                // and the next expand sets it false.
                if (listDataHeader!![groupPosition].service_name != null) {
                    val tempVal = listDataHeader!![groupPosition].isParentSelect
                    listDataHeader!![groupPosition].isParentSelect = !tempVal
                    listCustomAdapter!!.notifyDataSetChanged()
                }

                // keep only one group expanded at a time
                if (lastExpandedPosition != -1
                    && groupPosition != lastExpandedPosition
                ) {
                    // Example: group 0 is open and the user expands group 3, so group 0 is
                    // collapsed and lastExpandedPosition becomes 3. Re-expanding group 3 collapses
                    // nothing.
                    lv_exp.collapseGroup(lastExpandedPosition)
                }
                lastExpandedPosition = groupPosition
            }
        })

        // Listview child click listener: toggles the child's selection
        lv_exp.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView,
                v: View,
                groupPosition: Int,
                childPosition: Int,
                id: Long
            ): Boolean {
                // Indexes the review list of the same ServiceParent the adapter shows. Returning
                // false leaves the click unconsumed.
                val tempVal = listDataHeader!![groupPosition].review[childPosition].isChildSelect
                listDataHeader!![groupPosition].review[childPosition].isChildSelect = !tempVal
                listCustomAdapter!!.notifyDataSetChanged()
                return false
            }
        })
    }

    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        // The loader is closed before the tag is checked, so every reply clears it.
        Utils.dismissLoader(hud!!)
        if (method_name.equals("getServiceReviews")) {
            try {
                // A null body shows nothing. Any exception in this block is caught and dropped,
                // which leaves the empty list set before the request.
                val serviceReviewListResponse = response?.body() as GetMainReviewListResponse?
                if (serviceReviewListResponse != null) {
                    if (serviceReviewListResponse.status == 1) {
                        tv_no_review.visibility = View.GONE
                        // The field is replaced as well as the adapter, so the expand and child
                        // listeners index the same list the new adapter draws.
                        listDataHeader = serviceReviewListResponse.data.services

                        //create Adapter
                        listCustomAdapter = CategoryItemListAdapter(this@ReviewListingActivity, listDataHeader)
                        //set Adapter to ListView
                        lv_exp.setAdapter(listCustomAdapter)
                        listCustomAdapter!!.notifyDataSetChanged()
                    } else {
                        // A status other than 1 shows the empty-state text over the list emptied
                        // before the request, so no earlier group stays.
                        tv_no_review.visibility = View.VISIBLE
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }

    override fun onFailure(errorMessage: String?) {
        Utils.dismissLoader(hud!!)
        // A null errorMessage becomes the text "null" through toString.
        tv_no_review.visibility = View.VISIBLE
        Utils.showAlertDialog(this@ReviewListingActivity, errorMessage.toString())
    }

}
