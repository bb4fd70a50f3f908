/*
 * Runs a review-entry screen: the user sets a star rating, picks an on-site contact, review
 * questions, optionally recommended services and a position, and a location, then posts them as
 * one review. Every request goes through RetroClient.makeHttpRequest with a tag string, and each
 * answer returns to onSuccess or onFailure, which branch on that tag. Listeners, the GPS callbacks
 * and the autocomplete result all write into shared fields that submitReview reads later. A
 * location must be set before submitting, and a service picker needs the service list loaded
 * first, so a tap fetches it and the answer reopens that picker.
 */
package com.jalnevex.sixstar.uiPage.ui.dashboard

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RatingBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.abdeveloper.library.MultiSelectDialog
import com.abdeveloper.library.MultiSelectModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.textfield.TextInputLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.interfaces.OnDialogActionListener
import com.jalnevex.sixstar.model.CommonResponse
import com.jalnevex.sixstar.model.OnSitePointOfContactResponse
import com.jalnevex.sixstar.model.PositionSer
import com.jalnevex.sixstar.model.ReviewQuestionsResponse
import com.jalnevex.sixstar.model.Service
import com.jalnevex.sixstar.model.ServicePositionsResponse
import com.jalnevex.sixstar.model.reviewPost.Address
import com.jalnevex.sixstar.model.reviewPost.ReviewPostRequest
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.CommomDialogOpen
import com.jalnevex.sixstar.utility.GPSManagerFragment
import com.jalnevex.sixstar.utility.UserManager
import com.jalnevex.sixstar.utility.Utils

import java.io.IOException
import java.util.Locale

import retrofit2.Call
import retrofit2.Response

/**
 * Location arrives through the GPS callbacks overridden below. The fragment also passes itself to
 * RetroClient as the listener, so every network answer comes back to onSuccess or onFailure here.
 */
class DashboardFragment : GPSManagerFragment(), RetrofitListener {

    /**
     * Its text LiveData is observed with an empty observer, so nothing on screen depends on this
     * view model.
     */
    private lateinit var dashboardViewModel: DashboardViewModel
    /**
     * onActivityResult only handles this code and passes every other code to super.
     */
    private val AUTOCOMPLETE_REQUEST_CODE = 1
    private var networkClient: RetroClient? = null
    /**
     * One loader slot shared by every request. Each fetch stores its new loader here, and
     * onSuccess or onFailure dismisses whichever one is stored when the answer arrives.
     */
    private var hud: KProgressHUD? = null
    /**
     * Id of the position picked in the positions dialog, sent as industryId. Reset puts it back to
     * 0.
     */
    private var positionId: Int = 0
    /**
     * Written only by the rating bar listener. A value of 0 blocks submit.
     */
    internal var ratingReview:Float =0F
    /**
     * Empty means the services have not been loaded yet, so both pickers fetch instead of opening
     * a dialog.
     */
    internal var serviceList:ArrayList<Service> = ArrayList()
    /** The picker (other services or positions) that opens once the fetched service list arrives. */
    private var servicePickerId = R.id.et_other_service
    /**
     * Rebuilt on every positions tap from the positions of all services. The dialog's item index
     * is used directly as an index into this list.
     */
    internal var positionTypeList:ArrayList<PositionSer> = ArrayList()
    /**
     * Mirrors the extra-address checkbox. submitReview sends the extra address text only when this
     * is true.
     */
    internal var isExpand = false
    /**
     * Copied from the switch only when a submit passes its checks, so it holds the switch state at
     * that moment.
     */
    internal var isRecommend = false
    private lateinit var currentLatLngReview: LatLng
    /**
     * Options for the review-question dialog: server question ids with their question text.
     */
    internal var listOfReviewQ: ArrayList<MultiSelectModel> = arrayListOf()
    /**
     * The chosen question texts joined for display. The id string beside it is what gets sent as
     * reviewQuestionId.
     */
    internal var selectedQuestions: String = ""
    internal var selectedQuestionsId: String = ""
    /**
     * Options for the other-service dialog, built from the service list answer.
     */
    internal var listOfSer: ArrayList<MultiSelectModel> = arrayListOf()
    internal var selectedSer: String = ""
    /**
     * Comma-joined ids of the chosen services, sent as serviceId. Empty means none chosen.
     */
    internal var selectedSerId: String = ""

    /**
     * Inflates the layout, creates the network client, initializes Places, starts the
     * review-question request, then wires every listener on the inflated root before returning it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dashboardViewModel = ViewModelProviders.of(this).get(DashboardViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)
        dashboardViewModel.text.observe(viewLifecycleOwner, Observer {})
        // Must exist before fetchRQuestions below, which dereferences it with !!.
        networkClient = RetroClient(activity, this)

        // Initialize the SDK
        Places.initialize(requireActivity().applicationContext, resources.getString(R.string.google_maps_key))

        // Create a new PlacesClient instance
        val placesClient = Places.createClient(requireActivity())
        // The question request starts on every view creation. listOfReviewQ stays empty until its
        // answer arrives, so the question dialog opened earlier has no items.
        fetchRQuestions()

        // Every change to the bar writes ratingReview, whether the user or code made it, so the
        // bar is the only source of the rating.
        root.findViewById<AppCompatRatingBar>(R.id.rating_bar_stat).setOnRatingBarChangeListener(object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
                ratingReview = rating
            }
        })

        root.findViewById<AppCompatEditText>(R.id.et_other_service).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty list means the services have not arrived. The tap then fetches them,
                // and onSuccess clicks this field again to open the dialog.
                if (serviceList.size != 0) {
                    MultiSelectDialog().title("Please Choose") //setting title for dialog
                            .positiveText("Done")
                            .negativeText("Cancel")
                            .setMinSelectionLimit(1)
                            .setMaxSelectionLimit(listOfSer.size) //when limit reaches, no more checkbox can be checked/selected
                            .multiSelectList(listOfSer) // the multi select model list with ids and name
                            .onSubmit(object : MultiSelectDialog.SubmitCallbackListener {
                                override fun onSelected(
                                        selectedIds: java.util.ArrayList<Int>?,
                                        selectedNames: java.util.ArrayList<String?>?,
                                        dataString: String?
                                ) {
                                    // Each submit rebuilds both strings from scratch, with a
                                    // trailing comma after every entry. For example, names "A" and
                                    // "B" with ids 3 and 7 give "A," then "A,B," and "3,7,".
                                    selectedSer = ""
                                    selectedSerId = ""
                                    // Names are read at the same index as ids, so both lists are
                                    // expected in the same order and length. The !! throws if the
                                    // dialog passes null.
                                    for (i in 0 until selectedIds!!.size) {
                                        selectedSer += selectedNames!!.get(i) + ","
                                        selectedSerId += selectedIds.get(i).toString() + ","
                                    }
                                    val etOtherService = root.findViewById<AppCompatEditText>(R.id.et_other_service)
                                    // The field shows names only. The ids stay in selectedSerId
                                    // for the request.
                                    etOtherService.setText(selectedSer)
                                }

                                override fun onCancel() {
                                    Log.d("TAG", "Dialog cancelled")
                                }
                            })
                            .show(requireActivity().supportFragmentManager, "multiSelectDialog")
                } else {
                    fetchServiceList()
                }
            }
        })

        root.findViewById<AppCompatEditText>(R.id.et_other_positions).setOnClickListener {
            // Like the service picker, this tap fetches first when the services have not arrived.
            if (serviceList.size != 0) {
                positionTypeList.clear()
                // Positions are flattened in service order. For example, services with 2 and 3
                // positions give 5 items, and choosing item 3 picks the second position of the
                // second service.
                serviceList.forEach { positionTypeList.addAll(it.position) }
                AlertDialog.Builder(requireActivity()).setTitle("Please Choose")
                        .setItems(positionTypeList.map { it.position_name }.toTypedArray()) { _, which ->
                            positionId = positionTypeList[which].id
                            // Only the name is shown. The id was stored in positionId just before
                            // this line.
                            root.findViewById<AppCompatEditText>(R.id.et_other_positions).setText(positionTypeList[which].position_name)
                        }.show()
            } else {
                // Passing this field's id makes onSuccess reopen the positions dialog instead of
                // the service dialog.
                fetchServiceList(R.id.et_other_positions)
            }
        }


        // The checks run in order and stop at the first failure. Only when every check passes does
        // the confirmation dialog appear, and only its OK sends the review.
        root.findViewById<AppCompatButton>(R.id.btn_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val etContact = root.findViewById<AppCompatEditText>(R.id.et_point_of_contact)
                // The field error set here stays until a later submit passes every check or reset
                // clears it.
                if (etContact.text!!.toString().trim().length == 0) {
                    root.findViewById<AppCompatEditText>(R.id.et_point_of_contact).requestFocus()
                    val textInputLayout = root.findViewById<TextInputLayout>(R.id.il_point_of_contact)
                    textInputLayout.setError("Point of Contact can't be blank!")
                }else if (ratingReview == 0F) {
                    activity?.let { Utils.showAlertDialog(it, "Please give rating.") }
                }else if (selectedQuestionsId == ""){
                    activity?.let { Utils.showAlertDialog(it, "Please Choose reason of a start review?") }
                }else if (root.findViewById<SwitchCompat>(R.id.switch_recommend).isChecked && selectedSerId == ""){
                    // Other services are asked for only while recommending, the only time their field shows.
                    activity?.let { Utils.showAlertDialog(it, "Select Service/Trade Category") }
                }else if (!::currentLatLngReview.isInitialized){
                    // No GPS fix and no address chosen yet: there is no place to review.
                    activity?.let { Utils.showAlertDialog(it, "Please choose the address.") }
                } else {
                    root.findViewById<TextInputLayout>(R.id.il_point_of_contact).setError(null)
                    val switchRecommend = root.findViewById<SwitchCompat>(R.id.switch_recommend)
                    // Taken before the confirmation, so flipping the switch while the dialog is
                    // open does not change what is sent.
                    isRecommend = switchRecommend.isChecked
                    // The message truncates the rating with toInt, so a rating of 3.5 would read
                    // as 3 stars while 3.5 is sent.
                    CommomDialogOpen.showSimpleAlertWithListener(requireActivity(), "Review", "ARE YOU SURE YOU WANT TO GIVE THIS ${ratingReview.toInt()} STAR REVIEW?", object : OnDialogActionListener {
                        override fun onSelectOk() {
                            val etContact = root.findViewById<AppCompatEditText>(R.id.et_point_of_contact)
                            // The contact is sent trimmed, as the blank check above tests it.
                            submitReview(etContact.text!!.toString().trim())
                        }
                    })


                }
            }
        })

        // Only shows or hides the extra address line. isExpand decides whether submitReview reads
        // its text.
        root.findViewById<AppCompatCheckBox>(R.id.tv_additional_address).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    isExpand = true
                    val textInputLayout = root.findViewById<TextInputLayout>(R.id.il_address_one_extra)
                    textInputLayout.setVisibility(View.VISIBLE)
                } else {
                    isExpand = false
                    val textInputLayout = root.findViewById<TextInputLayout>(R.id.il_address_one_extra)
                    textInputLayout.setVisibility(View.GONE)
                }
            }
        })

        // Clears rating, switch, position, service and question ids, all field texts and errors,
        // and collapses the extra address. onSuccess also clicks this after a review posts. The
        // location and the shown address are kept, so the next review can go to the same place.
        root.findViewById<AppCompatButton>(R.id.btn_reset).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ratingReview = 0F
                val switchRecommend = root.findViewById<SwitchCompat>(R.id.switch_recommend)
                switchRecommend.isChecked = false
                isRecommend = false
                positionId = 0
                selectedSerId = ""
                selectedQuestionsId = ""
                val etOtherService = root.findViewById<AppCompatEditText>(R.id.et_other_service)
                // The hints are set back and the texts are emptied below, so each empty field
                // shows its prompt again.
                etOtherService.hint = "What other service/Trade work does this customer need?"
                val etPositionType = root.findViewById<AppCompatEditText>(R.id.et_other_positions)
                etPositionType.hint = "Positions Type?"
                val etReviewQ = root.findViewById<AppCompatEditText>(R.id.et_ReviewQuestion)
                etReviewQ.hint = "Why did you choose a start review?"
                root.findViewById<AppCompatEditText>(R.id.et_other_service).setText("")
                root.findViewById<AppCompatEditText>(R.id.et_other_positions).setText("")
                root.findViewById<AppCompatEditText>(R.id.et_ReviewQuestion).setText("")
                isExpand = false
                root.findViewById<AppCompatCheckBox>(R.id.tv_additional_address).isChecked = false
                val textInputLayout = root.findViewById<TextInputLayout>(R.id.il_address_one_extra)
                textInputLayout.setVisibility(View.GONE)
                root.findViewById<AppCompatEditText>(R.id.et_address_one_extra).setText("")
                root.findViewById<AppCompatEditText>(R.id.et_point_of_contact).setText("")
                root.findViewById<AppCompatEditText>(R.id.et_address_one_extra).setError(null)
                root.findViewById<TextInputLayout>(R.id.il_point_of_contact).setError(null)
                // Setting the bar to 0 also triggers its change listener, which writes 0 into
                // ratingReview again.
                root.findViewById<AppCompatRatingBar>(R.id.rating_bar_stat).rating = 0F
            }
        })

        // Only toggles the visibility of the other-service field. Services already chosen stay in
        // selectedSerId.
        root.findViewById<SwitchCompat>(R.id.switch_recommend).setOnCheckedChangeListener({ view, isChecked ->
            if (isChecked) {
                requireView().findViewById<TextInputLayout>(R.id.il_other_service).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextInputLayout>(R.id.il_other_service).visibility = View.GONE
            }
        })

        // Opens the Places autocomplete screen full screen, limited to addresses. The chosen place
        // arrives in onActivityResult under AUTOCOMPLETE_REQUEST_CODE.
        root.findViewById<AppCompatTextView>(R.id.tv_change_address).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Set the fields to specify which types of place data to
                // return after the user has made a selection.
                val fields: List<Place.Field> = listOf<Place.Field>(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)

                // Start the autocomplete intent.
                val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .setTypeFilter(TypeFilter.ADDRESS)

                        .build(requireActivity())
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
            }
        })

        // Each tap requests the contact list again without showing a loader. The answer opens a
        // picker in onSuccess under the "onSitePointOfContact" tag.
        root.findViewById<AppCompatEditText>(R.id.et_point_of_contact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val posts = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                val call = posts.onSitePointOfContact
                networkClient!!.makeHttpRequest(call, "onSitePointOfContact")

            }
        })

        // Opens directly without checking listOfReviewQ, unlike the service picker, so it relies
        // on the request started in onCreateView.
        root.findViewById<AppCompatEditText>(R.id.et_ReviewQuestion).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MultiSelectDialog().title("Please Choose") //setting title for dialog
                        .positiveText("Done")
                        .negativeText("Cancel")
                        .setMinSelectionLimit(1)
                        .setMaxSelectionLimit(listOfReviewQ.size) //when limit reaches, no more checkbox can be checked/selected
                        .multiSelectList(listOfReviewQ) // the multi select model list with ids and name
                        .onSubmit(object : MultiSelectDialog.SubmitCallbackListener {
                            override fun onSelected(
                                    selectedIds: java.util.ArrayList<Int>?,
                                    selectedNames: java.util.ArrayList<String?>?,
                                    dataString: String?
                            ) {
                                selectedQuestions = ""
                                selectedQuestionsId = ""
                                // Same joining as for services, for example ids 2 and 5 give
                                // "2,5,". An empty selectedQuestionsId is what the submit check
                                // treats as nothing chosen.
                                for (i in 0 until selectedIds!!.size) {
                                    selectedQuestions += selectedNames!!.get(i) + ","
                                    selectedQuestionsId += selectedIds.get(i).toString() + ","
                                }
                                val etReviewQ = root.findViewById<AppCompatEditText>(R.id.et_ReviewQuestion)
                                etReviewQ.setText(selectedQuestions)
                            }

                            override fun onCancel() {
                                Log.d("TAG", "Dialog cancelled")
                            }
                        })
                        .show(requireActivity().supportFragmentManager, "multiSelectDialog")

            }
        })



        return root
    }

    /**
     * Only an OK or error result with this request code is acted on. A cancelled autocomplete
     * changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                data?.let {
                    val place = Autocomplete.getPlaceFromIntent(data)
                    // This text later becomes formattedAddress in submitReview.
                    requireView().findViewById<AppCompatTextView>(R.id.tv_current_address).text = place.address
                    // LAT_LNG is among the fields the change-address tap requests, so the returned
                    // place carries coordinates. The !! depends on that field staying in the list.
                    currentLatLngReview = place.latLng!!
                    Log.i("TAG", "Place: ${place.name}, ${place.id}")
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                data?.let {
                    val status = Autocomplete.getStatusFromIntent(data)
                    // Errors are only logged. The previous address and location stay in place.
                    Log.i("TAG", status.statusMessage)
                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Records which picker to reopen before the request, so the service-list answer knows which
     * field to click.
     */
    internal fun fetchServiceList(pickerId: Int = R.id.et_other_service) {
        servicePickerId = pickerId
        // Offline, any stored loader is dismissed and an alert shows. servicePickerId has still
        // been updated.
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(requireContext())
            val posts = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
            val call = posts.fetchServicePositionsList()
            networkClient!!.makeHttpRequest(call, "getServicePositions")
        } else {
            if (hud != null) Utils.dismissLoader(hud!!)
            Utils.showAlertDialog(requireContext(), "No Internet!")
        }
    }


    /**
     * Builds the request entirely from fragment state gathered by the listeners and location
     * callbacks, then posts it under the "createReview" tag.
     */
    internal fun submitReview(pointContact: String) {
        //hide keyboard
        activity?.let { context ->
            Utils.hideKeyBoard(requireView().findViewById(R.id.et_point_of_contact), context)
        }
        if (Utils.isInternetON()) {
            hud = activity?.let { Utils.showLoader(it) }
            val address = Address()
            // currentLatLngReview is lateinit and is set only by onGpsReady, onLocationChanged or
            // a successful autocomplete result; the submit checks send nothing before one of them.
            address.lat = currentLatLngReview.latitude
            address.lng = currentLatLngReview.longitude
            address.formattedAddress = requireView().findViewById<AppCompatTextView>(R.id.tv_current_address).text.toString().trim()
            val reviewPostRequest = ReviewPostRequest()
            reviewPostRequest.onSitePOintOfContact = pointContact
            reviewPostRequest.recommened = isRecommend
            // Always sent as true. Nothing on this screen sets it.
            reviewPostRequest.preferWorkAgain = true
            reviewPostRequest.address = address
            reviewPostRequest.rating = ratingReview
            // The user id comes from the UserManager singleton, not from the form.
            reviewPostRequest.userId = UserManager.getInstance().getGetUserId()
            reviewPostRequest.reviewQuestionId = selectedQuestionsId
            reviewPostRequest.industryId = positionId
            reviewPostRequest.serviceId = selectedSerId
            // Without the checkbox, customAddress is left at whatever Address sets by default.
            if (isExpand) {
                reviewPostRequest.address.customAddress = requireView().findViewById<AppCompatEditText>(R.id.et_address_one_extra).text.toString().trim()
            }
            val posts = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
            val call = posts.postReviewApiCAll(reviewPostRequest)
            // On a status-1 answer, onSuccess shows the message and clicks reset.
            networkClient!!.makeHttpRequest(call, "createReview")
        } else {
            if (hud != null) Utils.dismissLoader(hud!!)
            activity?.let { Utils.showAlertDialog(it, "No Internet!") }

        }
    }

    /**
     * Every update overwrites both the location and the shown address, including one the user
     * picked through autocomplete. The !! throws if the update is null.
     */
    override fun onLocationChanged(newLocation: LatLng?) {
        currentLatLngReview = newLocation!!
        // The geocoder lookup runs in this call and waits for its answer before the text is set.
        requireView().findViewById<AppCompatTextView>(R.id.tv_current_address).text = getLocationNameFromLatLon(newLocation.latitude, newLocation.longitude, activity)

    }

    /**
     * The first fix is handled the same way as later updates: it stores the location and shows the
     * geocoded address.
     */
    override fun onGpsReady(currentLatLng: LatLng?) {
        currentLatLngReview = currentLatLng!!
        requireView().findViewById<AppCompatTextView>(R.id.tv_current_address).text = getLocationNameFromLatLon(currentLatLng.latitude, currentLatLng.longitude, activity)

    }

    /**
     * Only an alert is shown. Without a fix or a picked address, submit keeps asking for an
     * address.
     */
    override fun onGpsPermissionDisabled() {
        activity?.let { Utils.showAlertDialog(it, "You have disabled GPS.") }
    }

    private fun fetchRQuestions() {
        // The fragment view does not exist yet when called from onCreateView
        activity?.let { context ->
            view?.findViewById<AppCompatEditText>(R.id.et_point_of_contact)?.let { Utils.hideKeyBoard(it, context) }
        }
        if (Utils.isInternetON()) {
            // The loader is dismissed by onSuccess or onFailure when the "reviewQuestions" answer
            // arrives.
            hud = activity?.let { Utils.showLoader(it) }
            val posts = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
            val call = posts.fetchDataReviewQList()
            networkClient!!.makeHttpRequest(call, "reviewQuestions")
        } else {
            if (hud != null) Utils.dismissLoader(hud!!)
            activity?.let { Utils.showAlertDialog(it, "No Internet!") }
        }
    }

    /**
     * Returns the first address line of the first geocoder result, or "" when there is no result
     * or the lookup fails.
     */
    fun getLocationNameFromLatLon(lat: Double, lng: Double, context: Context?): String {

        val geocoder = Geocoder(context, Locale.getDefault())
        var addressName = ""
        try {
            // At most one result is asked for. An empty answer or an IOException leaves the name
            // as "".
            val addresses = geocoder.getFromLocation(lat, lng, 1)
            val obj = addresses?.firstOrNull() ?: return addressName
            addressName = obj.getAddressLine(0)
            // The printed fields are diagnostics only and do not change the returned name.
            try {
                println("obj.getCountryName()" + obj.countryName)
                println("obj.getCountryCode()" + obj.countryCode)
                println("obj.getAdminArea()" + obj.adminArea)
                println("obj.getPostalCode()" + obj.postalCode)
                println("obj.getSubAdminArea()" + obj.subAdminArea)
                println("obj.getLocality()" + obj.locality)
                println("obj.getSubThoroughfare()" + obj.subThoroughfare)
                Log.v("IGA", "Address" + addressName)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return addressName

    }

    /**
     * Dispatches on the tag given to makeHttpRequest. A null tag fails every equals check, so only
     * the loader is dismissed.
     */
    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        // The loader is dismissed before any branch runs, so it never stays on top of a dialog or
        // toast shown below. The contact list is asked for without one, so there may be none.
        hud?.let { Utils.dismissLoader(it) }
        if (method_name.equals("getServicePositions")) {
            // A null body is ignored silently, and so is a status other than 1 for this request.
            var res: ServicePositionsResponse? = response?.body() as ServicePositionsResponse?

            if (res != null) {
                if (res.status == 1) {
                    serviceList.clear()
                    // serviceList is replaced on each answer, so the positions list rebuilt on the
                    // next tap reflects the latest services.
                    serviceList.addAll(res.data.services)
                    try {
                        for (service in res.data.services) {
                            println(service)
                            // listOfSer is appended to, while serviceList is cleared and refilled.
                            // listOfSer's size sets the other-service picker's maximum selection.
                            listOfSer.add(MultiSelectModel(service.id, service.service_name))
                        }
                    } catch (exception: Exception) {

                         }
                    // Once the services have loaded, this click reopens the picker that asked for
                    // them, whose listener now sees a non-empty serviceList and shows the dialog
                    // instead of fetching again. An empty list opens nothing.
                    if (serviceList.size != 0) requireView().findViewById<AppCompatEditText>(servicePickerId).performClick()
                }
            }

        } else if (method_name.equals("reviewQuestions")) {
            var res: ReviewQuestionsResponse? = response?.body() as ReviewQuestionsResponse?

            if (res != null) {
                // Any status other than 1 shows the server message instead of updating the list.
                if (res.status == 1) {
                    try {
                        // Each response replaces the list, so a second fetch (the view made again)
                        // lists every question once.
                        listOfReviewQ.clear()
                        for (question in res.data.review_questions) {
                            println(question)
                            listOfReviewQ.add(MultiSelectModel(question.id, question.question))
                        }
                    } catch (exception: Exception) {

                    }
                }else{
                    activity?.let { Utils.showAlertDialog(it, res.msg) }
                }
            }

        } else if (method_name.equals("createReview")) {
            try {
                var res: CommonResponse? = response?.body() as CommonResponse?

                if (res != null) {
                    // On success, a toast shows the message and the form is cleared by clicking
                    // the reset button.
                    if (res.status == 1) {
                        Toast.makeText(activity, res.msg, Toast.LENGTH_LONG).show()
                        requireView().findViewById<AppCompatButton>(R.id.btn_reset).performClick()
                    }else{
                        activity?.let { Utils.showAlertDialog(it, res.msg) }
                    }
                }
            } catch (exception: Exception) {
            }

        } else if (method_name.equals("onSitePointOfContact")) {
            try {
                var res: OnSitePointOfContactResponse? = response?.body() as OnSitePointOfContactResponse?

                if (res != null) {
                    // Contacts are kept only when their own status is 1 and their details text is
                    // non-empty.
                    if (res.status != null && res.status == 1) {
                        val onSitePointOfContactObj: List<OnSitePointOfContactResponse.OnSitePOintOfContact> = res.data.onSitePOintOfContact
                        var items = arrayListOf<String>()
                        for (contact in onSitePointOfContactObj) {
                            val status = contact.status
                            if(status != null && status == 1){
                               contact.details?.let {
                                   if (it.isNotEmpty()){
                                       items.add(it)
                                   }
                               }
                            }
                        }
                        // When no contact survives the filter, the server message is shown instead
                        // of an empty picker.
                        if (items.size > 0){
                            val alertDialog = AlertDialog.Builder(requireActivity())
                            alertDialog.setTitle("Please Choose")
                                    .setItems(items.toTypedArray()) { _, which ->
                                        requireView().findViewById<AppCompatEditText>(R.id.et_point_of_contact).setText(items[which])

                                    }

                            alertDialog.create()
                            alertDialog.show()
                        }else{
                            activity?.let { Utils.showAlertDialog(it, res.msg) }
                        }

                    }else{
                        activity?.let { Utils.showAlertDialog(it, res.msg) }
                    }
                }
            } catch (exception: Exception) {
            }

        }
    }

    /**
     * Dismisses any loader and shows the message. A null message shows the text "null", since
     * toString on a null gives that.
     */
    override fun onFailure(errorMessage: String?) {
        hud?.let { Utils.dismissLoader(it) }
        activity?.let { Utils.showAlertDialog(it, errorMessage.toString()) }
    }

}
