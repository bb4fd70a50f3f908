/*
 * Shows the signed-in user's profile (name, phone, zip, service, position and picture) and lets
 * the user edit and resubmit it. onCreateView first fills the fields from UserManager's stored
 * details and wires the listeners. It keeps the editable fields disabled until the edit icon is
 * tapped, then asks the server for fresh details. Every network call goes through
 * RetroClient.makeHttpRequest with a tag string. The fragment is the RetrofitListener, so
 * onSuccess and onFailure branch on that tag and dismiss the loader kept in hud. The ids and lists
 * for service and position are shared by the bottom-sheet choosers, the details response and the
 * update request, which sends them as text parts along with an optional picked picture.
 */
package com.jalnevex.sixstar.uiPage.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.kaopiz.kprogresshud.KProgressHUD
import com.mlsdev.rximagepicker.RxImageConverters
import com.mlsdev.rximagepicker.RxImagePicker
import com.mlsdev.rximagepicker.Sources
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.adapter.PositionListAdapter
import com.jalnevex.sixstar.adapter.ServiceListProfileAdapter
import com.jalnevex.sixstar.interfaces.OnDialogActionListener
import com.jalnevex.sixstar.model.LogInResponse
import com.jalnevex.sixstar.model.PositionSer
import com.jalnevex.sixstar.model.Service
import com.jalnevex.sixstar.model.ServicePositionsResponse
import com.jalnevex.sixstar.model.UpdateProfileResponse
import com.jalnevex.sixstar.model.UserProfileRequest
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.uiPage.ChangePasswordActivity
import com.jalnevex.sixstar.uiPage.ContactUsActivity
import com.jalnevex.sixstar.uiPage.HelpActivity
import com.jalnevex.sixstar.uiPage.LoginActivity
import com.jalnevex.sixstar.uiPage.VerifyOtpActivity
import com.jalnevex.sixstar.utility.CommomDialogOpen
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.UserManager
import com.jalnevex.sixstar.utility.Utils
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Response

/**
 * Passes itself to its RetroClient as the listener, so every response for a request started here
 * comes back to onSuccess or onFailure on this same instance, tagged with the name given at the
 * call.
 */
class ProfileFragment : Fragment(), RetrofitListener {

    private lateinit var profileViewModel: ProfileViewModel
    /**
     * Created in onCreateView; the API methods dereference it with !!, so they rely on
     * onCreateView having already run.
     */
    private var networkClient: RetroClient? = null
    /**
     * Each request start assigns a new loader here, and onSuccess and onFailure dismiss whichever
     * loader this holds at the moment the response arrives.
     */
    private var hud: KProgressHUD? = null

    /**
     * Kept as text because both are sent as plain-text form parts. An empty value means nothing is
     * chosen; the update checks both against the empty string.
     */
    private var serviceId: String = ""
    private var positionId: String = ""
    /**
     * Filled only by a successful getServicePositions response; while it is empty, tapping the
     * service row fetches the list instead of opening the chooser.
     */
    private val serviceList = ArrayList<Service>()
    /**
     * Replaced with the picked service's own positions whenever a service is chosen. The details
     * response does not fill it, so it starts empty on every new view.
     */
    private var positionTypeList: ArrayList<PositionSer> = ArrayList()
    /**
     * Set by getPhoto to a 400x400 scaled copy of the picked image; while non-null, the update
     * attaches it as the profile_pic file part.
     */
    private var mBitmap: Bitmap? = null
    /**
     * Reassigned with a new dialog each time showDialogImageChoose runs; the gallery and camera
     * rows dismiss the current one.
     */
    private lateinit var alertDialog: AlertDialog

    /**
     * Fills the view from locally stored details so the screen has content before the server
     * replies, sets every click handler, puts the form into read-only mode, and finally starts the
     * details request whose response overwrites these values.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        profileViewModel =
            ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_profile, container, false)
        // The client must exist before getProfileDataAPICall at the end of this method and before
        // any click handler fires, because every request path uses it with !!.
        networkClient = RetroClient(activity, this);

        // The stored details are read as a map keyed by UserManager constants; a missing key gives
        // null, which setText shows as empty text.
        root.findViewById<AppCompatEditText>(R.id.et_name).setText(
            UserManager.getInstance().getUserDetails()[UserManager.USER_NAME])
        root.findViewById<TextView>(R.id.tv_mail).setText(
            UserManager.getInstance().getUserDetails()[UserManager.USER_EMAIL])
        root.findViewById<AppCompatEditText>(R.id.et_phone).setText(
            UserManager.getInstance().getUserDetails()[UserManager.USER_PHONE])

        root.findViewById<AppCompatEditText>(R.id.tv_location_one).setText(
            UserManager.getInstance().getUserDetails()[UserManager.USER_ZIP])

        //for service set
        try {
            root.findViewById<TextView>(R.id.tv_trade_one).setText(
                UserManager.getInstance().getUserDetails()[UserManager.USER_SERVICE_NAME])
            root.findViewById<TextView>(R.id.tv_position_one).setText(UserManager
                .getInstance().getUserDetails()[UserManager.USER_POSITION_NAME])
            // A missing value becomes "", which the update checks refuse as not chosen.
            serviceId = UserManager.getInstance().getUserDetails()[UserManager.USER_SERVICE_ID] ?: ""
            positionId = UserManager.getInstance().getUserDetails()[UserManager.USER_POSITION_ID] ?: ""
        } catch (e: Exception) {
        }

        // Shows the bundled profile drawable while loading and also when loading fails; any
        // exception here is dropped, leaving the layout's own image.
        try {
            Picasso.get()
                .load(UserManager.getInstance().getUserDetails()[UserManager.USER_PIC])
                .placeholder(resources.getDrawable(R.drawable.profile_pic))
                .error(resources.getDrawable(R.drawable.profile_pic))
                .into(root.findViewById<CircleImageView>(R.id.civ_image))
        } catch (e: Exception) {
        }

        //Log Out Operation
        root.findViewById<AppCompatImageView>(R.id.iv_logout).setOnClickListener {
            // After confirmation, clears the stored session and starts LoginActivity. The intent
            // ends up carrying NEW_TASK and CLEAR_TASK, so the old task is wiped and Back cannot
            // return to this screen; the host activity is finished as well.
            CommomDialogOpen.showSimpleAlertWithListener(
                requireActivity(), "LOGOUT",
                "ARE YOU SURE YOU WANT TO LOG OUT?", object : OnDialogActionListener {
                    override fun onSelectOk() {

                        UserManager.getInstance().logoutUser()
                        val myIntent = Intent(activity, LoginActivity::class.java)
                        myIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        myIntent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(myIntent)
                        requireActivity().finish()
                    }
                })
        }


        //Select Profile Image
        root.findViewById<CircleImageView>(R.id.civ_image).setOnClickListener {
            // The permission request and the source dialog start together. The dialog does not
            // wait for the user's answer, and the answer does not change what the dialog does.
            checkRunTimePermission()
            context?.let {
                showDialogImageChoose(
                    it
                )
            }
        }

        //Edit Profile
        root.findViewById<AppCompatImageView>(R.id.iv_edit).setOnClickListener {
            // Switches to edit mode by enabling the name, phone and zip fields and both chooser
            // rows, and by swapping the edit icon for the submit button. A successful
            // updateProfile response in onSuccess undoes exactly these changes.
            root.findViewById<AppCompatEditText>(R.id.et_name).setEnabled(true)
            root.findViewById<AppCompatEditText>(R.id.et_name).setFocusable(true)
            root.findViewById<AppCompatEditText>(R.id.et_phone).setEnabled(true)
            root.findViewById<AppCompatEditText>(R.id.et_phone).setFocusable(true)
            root.findViewById<AppCompatEditText>(R.id.tv_location_one).setEnabled(true)
            root.findViewById<AppCompatEditText>(R.id.tv_location_one).setFocusable(true)
            root.findViewById<AppCompatButton>(R.id.btn_submit_profile).visibility = View.VISIBLE
            root.findViewById<AppCompatImageView>(R.id.iv_edit).visibility = View.GONE
            root.findViewById<RelativeLayout>(R.id.rl_service_change).setEnabled(true);
            root.findViewById<RelativeLayout>(R.id.rl_position_change).setEnabled(true);

        }

        //Password Change
        root.findViewById<AppCompatImageView>(R.id.ic_password).setOnClickListener {
            val myIntent =
                Intent(activity, ChangePasswordActivity::class.java)
            startActivity(myIntent)
        }

        //Help
        root.findViewById<AppCompatImageView>(R.id.ic_help).setOnClickListener {
            val myIntent =
                Intent(activity, HelpActivity::class.java)
            startActivity(myIntent)
        }

        //Contact Us
        root.findViewById<AppCompatImageView>(R.id.ic_contact_us).setOnClickListener {
            val myIntent =
                Intent(activity, ContactUsActivity::class.java)
            startActivity(myIntent)
        }

        //Profile Change Submit
        root.findViewById<AppCompatButton>(R.id.btn_submit_profile).setOnClickListener {
            profileUpdateAPICall()
        }

        /*Initial value set*/
        root.findViewById<AppCompatEditText>(R.id.et_name).setEnabled(false)
        root.findViewById<RelativeLayout>(R.id.rl_service_change).setEnabled(false);
        root.findViewById<RelativeLayout>(R.id.rl_position_change).setEnabled(false);
        root.findViewById<AppCompatEditText>(R.id.tv_location_one).setEnabled(false)
        root.findViewById<AppCompatEditText>(R.id.et_phone).setEnabled(false)
        root.findViewById<AppCompatButton>(R.id.btn_submit_profile).visibility = View.GONE
        root.findViewById<AppCompatImageView>(R.id.iv_edit).visibility = View.VISIBLE

        // Choose Service and Position Operation
        root.findViewById<RelativeLayout>(R.id.rl_service_change).setOnClickListener {
            // With services loaded, opens a bottom sheet listing them. Otherwise it only fetches,
            // and onSuccess clicks this row again once the list is filled, so the user sees the
            // sheet after one tap.
            if (serviceList.size != 0) {
                val sheetView =
                    layoutInflater.inflate(R.layout.layout_service_position_list, null)
                val bottomDialog =
                    BottomSheetDialog(requireActivity())
                bottomDialog.setCanceledOnTouchOutside(true)
                sheetView.findViewById<AppCompatTextView>(R.id.tv_choose_filter).setText("Choose Service")
                val adapter =
                    ServiceListProfileAdapter(
                        requireActivity(),
                        serviceList
                    )
                val listView = sheetView.findViewById<ListView>(R.id.listView_bank_name)
                listView.setAdapter(adapter)
                listView
                    .setOnItemClickListener { parent, view, position, id ->
                        val model = adapter.getItem(position)!!
                        // Picking a service clears positionId and swaps in that service's
                        // positions, so a position from the previous service cannot be submitted
                        // with the new one; the update then asks for a position until one is
                        // chosen.
                        serviceId = model.id.toString()
                        requireView().findViewById<TextView>(R.id.tv_trade_one)
                            .setText(model.service_name)
                        positionId = ""
                        requireView().findViewById<TextView>(R.id.tv_position_one)
                            .setText("Choose Position Type")
                        positionTypeList = model.position
                        bottomDialog.dismiss()
                    }
                // While a finger is down, the list stops its parents from intercepting the
                // gesture, so it scrolls inside the sheet. The event is then handed to the list
                // itself and reported as consumed, and ACTION_UP lets the parents intercept again.
                listView
                    .setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            val action = event.action
                            when (action) {
                                MotionEvent.ACTION_DOWN -> // Disallow ScrollView to intercept touch events.
                                    v.parent.requestDisallowInterceptTouchEvent(true)

                                MotionEvent.ACTION_UP -> // Allow ScrollView to intercept touch events.
                                    v.parent.requestDisallowInterceptTouchEvent(false)
                            }

                            // Handle ListView touch events.
                            v.onTouchEvent(event)
                            return true
                        }
                    })
                // The sheet and its adapter are built anew on every tap, so the list always
                // reflects the current serviceList.
                bottomDialog.setContentView(sheetView)
                bottomDialog.show()
            } else {
                fetchServiceList()
            }
        }

        root.findViewById<RelativeLayout>(R.id.rl_position_change).setOnClickListener {
            // Needs both a chosen service and its loaded positions, otherwise it falls back to
            // fetching services. For example, right after the details response serviceId is set
            // but positionTypeList is still empty, so this tap fetches, and onSuccess then opens
            // the service chooser instead; a position can be picked only after choosing a service
            // in this view.
            if (positionTypeList.size != 0 && serviceId != "") {
                val sheetView =
                    layoutInflater.inflate(R.layout.layout_service_position_list, null)
                val bottomDialog =
                    BottomSheetDialog(requireActivity())
                bottomDialog.setCanceledOnTouchOutside(true)
                sheetView.findViewById<AppCompatTextView>(R.id.tv_choose_filter)
                    .setText("Choose PositionType")
                val adapter =
                    PositionListAdapter(
                        requireActivity(),
                        positionTypeList
                    )
                val listView = sheetView.findViewById<ListView>(R.id.listView_bank_name)
                listView.setAdapter(adapter)
                listView
                    .setOnItemClickListener { parent, view, position, id ->
                        val model = adapter.getItem(position)!!
                        // Only positionId changes here; the chosen service and its list stay as
                        // they are.
                        positionId = model.id.toString()
                        requireView().findViewById<TextView>(R.id.tv_position_one)
                            .setText(model.position_name)
                        bottomDialog.dismiss()
                    }
                // Same touch handling as the service sheet: it holds off parent interception from
                // ACTION_DOWN until ACTION_UP so the list scrolls inside the bottom sheet.
                listView
                    .setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            val action = event.action
                            when (action) {
                                MotionEvent.ACTION_DOWN -> // Disallow ScrollView to intercept touch events.
                                    v.parent.requestDisallowInterceptTouchEvent(true)

                                MotionEvent.ACTION_UP -> // Allow ScrollView to intercept touch events.
                                    v.parent.requestDisallowInterceptTouchEvent(false)
                            }

                            // Handle ListView touch events.
                            v.onTouchEvent(event)
                            return true
                        }
                    })
                bottomDialog.setContentView(sheetView)
                bottomDialog.show()
            } else {
                fetchServiceList()
            }
        }

        // Runs last, after every field and listener is set up, so the response can overwrite the
        // prefilled values and the ids on the live view.
        getProfileDataAPICall()

        return root
    }

    /**
     * Shows a loader and requests the service list tagged "getServicePositions", which onSuccess
     * uses to fill serviceList and reopen the service chooser. When offline, it dismisses any
     * loader still held and shows an alert instead.
     */
    fun fetchServiceList() {
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(requireContext())
            networkClient!!.makeHttpRequest(
                networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                    .fetchServicePositionsList(), "getServicePositions"
            )
        } else {
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            Utils.showAlertDialog(requireContext(), "No Internet!")
        }
    }

    /**
     * Asks the server for the stored user's details, tagged "getUserDetails". The response
     * re-saves them in UserManager and refreshes every field, the ids, the picture and both status
     * labels.
     */
    private fun getProfileDataAPICall() {

        // the fragment's view is not attached yet while onCreateView is running
        if (activity != null) view?.let {
            Utils.hideKeyBoard(
                it.findViewById<AppCompatEditText>(R.id.et_name), requireActivity()
            )
        }

        if (Utils.isInternetON()) {
            hud = context?.let {
                Utils.showLoader(
                    it
                )
            }
            val request =
                UserProfileRequest()
            // The id from UserManager is sent as text in the request model.
            request.user_id = UserManager.getInstance().getGetUserId().toString()

            networkClient!!.makeHttpRequest(
                networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                    .fecthUserDetails(request)
                , "getUserDetails"
            )
        } else {
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            context?.let { Utils.showAlertDialog(it, "No Internet!") }
        }
    }

    /**
     * Checks the form in this order: name, phone, service, position, zip. The first failure shows
     * an alert and ends the call, and for text fields it also moves focus there. Only when every
     * check passes does it build the multipart request, show a loader and send it tagged
     * "updateProfile".
     */
    private fun profileUpdateAPICall() {
        if (activity != null) Utils.hideKeyBoard(
            requireView().findViewById<AppCompatEditText>(R.id.et_name), requireActivity()
        )
        if (Utils.isInternetON()) {

            // Uses the untrimmed length, so this only rejects a field with no characters at all;
            // the value sent later is trimmed.
            if (requireView().findViewById<AppCompatEditText>(R.id.et_name).getText()!!
                    .toString().length == 0
            ) {
                requireView().findViewById<AppCompatEditText>(R.id.et_name).requestFocus()
                context?.let { Utils.showAlertDialog(it, "Name can't be blank!") }
            } else {
                // An empty phone fails here first. A non-empty phone must both match Android's
                // PHONE pattern and be at least 10 characters long after trimming, so a
                // 9-character value fails even when it fits the pattern.
                if (requireView().findViewById<AppCompatEditText>(R.id.et_phone).getText()!!
                        .toString().length == 0
                ) {
                    requireView().findViewById<AppCompatEditText>(R.id.et_phone).requestFocus()
                    context?.let { Utils.showAlertDialog(it, "Enter Valid Mobile!") }
                } else if (!Patterns.PHONE.matcher(
                        requireView().findViewById<AppCompatEditText>(R.id.et_phone).getText()
                            .toString().trim()
                    ).matches() || requireView().findViewById<AppCompatEditText>(R.id.et_phone)
                        .getText()
                        .toString().trim().length < 10
                ) {

                    requireView().findViewById<AppCompatEditText>(R.id.et_phone).requestFocus()
                    context?.let { Utils.showAlertDialog(it, "Enter Valid Mobile!") }
                } else if (serviceId == "") {

                    // Service and position are not text fields, so these two checks only alert and
                    // move focus nowhere.
                    context?.let {
                        Utils.showAlertDialog(
                            it,
                            "Select Service/Trade Category"
                        )
                    }
                } else if (positionId == "") {

                    context?.let { Utils.showAlertDialog(it, "Select Position Type") }
                } else if (requireView().findViewById<AppCompatEditText>(R.id.tv_location_one)
                        .getText()!!.toString().length == 0
                ) {

                    // The zip is only checked for being non-empty; its format is not checked.
                    requireView().findViewById<AppCompatEditText>(R.id.tv_location_one)
                        .requestFocus()
                    context?.let { Utils.showAlertDialog(it, "Zip Code can't be blank!") }
                } else {
                    // Clears any error markers on the three text fields before sending.
                    requireView().findViewById<AppCompatEditText>(R.id.et_name).setError(null);
                    requireView().findViewById<AppCompatEditText>(R.id.et_phone).setError(null);
                    requireView().findViewById<AppCompatEditText>(R.id.tv_location_one)
                        .setError(null);
                    /* below codes for converting the file to MultipartBody to send in API */

                    var uploadImage: MultipartBody.Part? = null
                    // Without a picked picture no file part is built, and null is passed in place
                    // of the image part.
                    if (mBitmap != null) {
                        /*create a file to write bitmap data*/
                        val mediaType = MediaType.parse("image/*")
                        // persistImage writes the bitmap to a new timestamped JPEG in the app's
                        // files directory, and the request body is read from that file.
                        val bitImage = RequestBody.create(mediaType, persistImage(mBitmap!!))

                        val file = persistImage(mBitmap!!)

                        // The file part goes under the form field name profile_pic and carries the
                        // written file's name.
                        uploadImage =
                            MultipartBody.Part.createFormData("profile_pic", file.name, bitImage)
                    }

                    // Name, phone and email are trimmed and sent as separate text/plain parts.
                    val mediaTypeNameUpdate = RequestBody.create(
                        MediaType.parse("text/plain"), requireView().findViewById<AppCompatEditText>(R.id.et_name)
                            .getText().toString().trim()
                    )

                    val mediaTypeContactNumberUpdate = RequestBody.create(
                        MediaType.parse("text/plain"),
                        requireView().findViewById<AppCompatEditText>(R.id.et_phone)
                            .getText().toString().trim()
                    )

                    val mediaTypeEmailAddressUpdate = RequestBody.create(
                        MediaType.parse("text/plain"),
                        requireView().findViewById<TextView>(R.id.tv_mail)
                            .getText().toString().trim()
                    )

                    // By this point neither id is "", because the checks above stop the call when
                    // one is.
                    val mediaTypeService = RequestBody.create(MediaType.parse("text/plain"), serviceId)

                    val mediaTypePosition = RequestBody.create(MediaType.parse("text/plain"), positionId)

                    hud = context?.let {
                        Utils.showLoader(
                            it
                        )
                    }
                    // Part order here must match the parameter order of doUpdateProfile in the
                    // REST interface.
                    networkClient!!.makeHttpRequest(
                        networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                            .doUpdateProfile(
                                mediaTypeNameUpdate, mediaTypeContactNumberUpdate,
                                mediaTypeEmailAddressUpdate, mediaTypeService,
                                mediaTypePosition, uploadImage
                            )
                        , "updateProfile"
                    )
                }
            }
        } else {
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            context?.let { Utils.showAlertDialog(it, "No Internet!") }
        }
    }

    /**
     * On API 23 and later, asks for camera and external-storage write permission with request code
     * 2222, which onRequestPermissionsResult matches. Below 23 no request is made.
     */
    private fun checkRunTimePermission() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(permissions, 2222)
        }
    }

    /**
     * Only handles request code 2222. It pairs each result with its permission by index and looks
     * only at the ones that were denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2222 -> for (i in grantResults.indices) {
                val permission = permissions[i]
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        TODO("VERSION.SDK_INT < M")
                    }
                    shouldShowRequestPermissionRationale(permission)
                }
            }
        }
    }

    /**
     * Opens the gallery or camera through RxImagePicker, turns the returned Uri into a Bitmap in
     * flatMap, and stores a scaled copy that is only shown on screen. It is uploaded later, on
     * submit. The scaling ignores aspect ratio, so a 1200x800 photo becomes 400x400 and is
     * stretched vertically.
     */
    fun getPhoto(sources: Sources) {

        RxImagePicker.with(activity).requestImage(sources)
            .flatMap(object : Function<Uri, Observable<Bitmap>> {
                override fun apply(uri: Uri): Observable<Bitmap> {
                    return RxImageConverters.uriToBitmap(activity, uri)
                }
            })
            .subscribe(object : Consumer<Bitmap> {
                @Throws(Exception::class)
                override fun accept(bitmap: Bitmap) {
                    mBitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
                    requireView().findViewById<CircleImageView>(R.id.civ_image).setImageBitmap(mBitmap)
                }
            })
    }

    // storing image to file to send in API
    private fun persistImage(bitmap: Bitmap): File {
        // Files go to the app's internal files directory, named with the current time in
        // milliseconds so each call makes a new file. The JPEG is written at quality 100. If
        // writing fails, the error is logged and the File is returned anyway.
        val filesDir = requireActivity().filesDir
        val imageFile =
            File(filesDir, "" + System.currentTimeMillis() + "6StarProfilePic.jpg")
        try {
            val os: OutputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
            os.flush()
            os.close()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Error writing bitmap", e)
        }
        return imageFile
    }

    /**
     * Expects the passed context to be an Activity and returns without showing anything if that
     * activity is finishing. Each row in the dialog closes it and starts getPhoto with its own
     * source.
     */
    fun showDialogImageChoose(context: Context) {
        if ((context as Activity).isFinishing) {
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val inflater: LayoutInflater = layoutInflater
        val dialogLayout: View =
            inflater.inflate(R.layout.layout_dialog_choose_image, null)
        builder.setView(dialogLayout)
        alertDialog = builder.create()

        dialogLayout.findViewById<RelativeLayout>(R.id.rlGallery).setOnClickListener {
            alertDialog.dismiss()
            getPhoto(Sources.GALLERY)
        }

        dialogLayout.findViewById<RelativeLayout>(R.id.rlCamera).setOnClickListener {
            alertDialog.dismiss()
            getPhoto(Sources.CAMERA)
        }

        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    /**
     * Dismisses the loader first, then branches on the tag given to makeHttpRequest. For services,
     * a status other than 1 is ignored without a message. For updates and details, a status other
     * than 1 shows the server's msg.
     */
    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        Utils.dismissLoader(hud!!)
        if (method_name.equals("getServicePositions")) {
            var model =
                response?.body() as ServicePositionsResponse?
            if (model != null) {
                // The list is cleared before adding, so repeated fetches replace it rather than
                // append to it.
                if (model.status == 1) {
                    serviceList.clear()
                    serviceList.addAll(model.data.services)
                    // Reopens the chooser now that the list is filled. An empty list opens
                    // nothing, as a click then would only fetch again.
                    if (serviceList.size != 0) requireView().findViewById<RelativeLayout>(R.id.rl_service_change)
                        .performClick()
                }
            }
        } else if (method_name.equals("updateProfile")) {
            // Any exception while reading the response or touching the view is swallowed, which
            // leaves the screen as it was.
            try {
                val model =
                    response?.body() as UpdateProfileResponse?
                if (model != null) {
                    if (model.status == 1) {
                        // Restores the read-only state set at the end of onCreateView.
                        requireView().findViewById<AppCompatEditText>(R.id.et_name).setEnabled(false)
                        requireView().findViewById<AppCompatEditText>(R.id.et_phone)
                            .setEnabled(false)
                        requireView().findViewById<RelativeLayout>(R.id.rl_service_change)
                            .setEnabled(false)
                        requireView().findViewById<RelativeLayout>(R.id.rl_position_change)
                            .setEnabled(false)
                        requireView().findViewById<AppCompatEditText>(R.id.tv_location_one)
                            .setEnabled(false)
                        requireView().findViewById<AppCompatButton>(R.id.btn_submit_profile).visibility =
                            View.GONE
                        requireView().findViewById<AppCompatImageView>(R.id.iv_edit).visibility =
                            View.VISIBLE

                        // Re-saves the returned user in UserManager with the same call the details
                        // response uses, so the next onCreateView prefills the updated values.
                        UserManager.getInstance()
                            .loginUser(
                                model.data.user.name,
                                model.data.user.id,
                                model.data.user.phone,
                                model.data.user.email,
                                model.data.user.profile_pic,
                                model.data.user.zip,
                                true
                            )

                        // Opens OTP verification with the returned phone and email, plus
                        // Constants.FROM_HOME_PROFILE as the FROM_PAGE extra.
                        val myIntent = Intent(activity, VerifyOtpActivity::class.java)
                        myIntent.putExtra(Constants.MOBILE, model.data.user.phone)
                        myIntent.putExtra(Constants.EMAIL, model.data.user.email)
                        myIntent.putExtra(Constants.FROM_PAGE, Constants.FROM_HOME_PROFILE)
                        startActivity(myIntent)
                    } else {
                        if (activity != null) Utils.showAlertDialog(requireActivity(), model.msg)
                    }
                }
            } catch (e: Exception) {
            }
        } else if (method_name.equals("getUserDetails")) {
            // Any exception, for example a response without a service or position object, aborts
            // the rest of this branch and leaves the prefilled values showing.
            try {
                val model =
                    response?.body() as LogInResponse?
                if (model != null) {
                    if (model.status == 1) {
                        UserManager.getInstance()
                            .loginUser(
                                model.user.name,
                                model.user.id,
                                model.user.phone,
                                model.user.email,
                                model.user.profile_pic,
                                model.user.zip,
                                true
                            )

                        // Stores the names and ids as strings, which onCreateView reads back into
                        // the labels, serviceId and positionId the next time the view is built.
                        UserManager.getInstance()
                            .saveServicePosition(
                                model.user.service.name,
                                model.user.position.name,
                                model.user.service.id.toString(),
                                model.user.position.id.toString()
                            )


                        requireView().findViewById<AppCompatEditText>(R.id.et_name)
                            .setText(model.user.name)
                        requireView().findViewById<TextView>(R.id.tv_mail)
                            .setText(model.user.email)
                        requireView().findViewById<AppCompatEditText>(R.id.et_phone)
                            .setText(model.user.phone)
                        requireView().findViewById<AppCompatEditText>(R.id.tv_location_one)
                            .setText(model.user.zip)

                        // Kept in its own try so that a failure here does not skip loading the
                        // picture and setting the status labels below.
                        try {
                            requireView().findViewById<TextView>(R.id.tv_trade_one)
                                .setText(model.user.service.name)
                            requireView().findViewById<TextView>(R.id.tv_position_one)
                                .setText(model.user.position.name)
                            // These overwrite any choice the user made before the response
                            // arrived.
                            serviceId = model.user.service.id.toString()
                            positionId = model.user.position.id.toString()
                        } catch (e: Exception) {
                        }

                        try {
                            Picasso.get()
                                .load(model.user.profile_pic)
                                .placeholder(resources.getDrawable(R.drawable.profile_pic))
                                .error(resources.getDrawable(R.drawable.profile_pic))
                                .into(requireView().findViewById<CircleImageView>(R.id.civ_image))
                        } catch (e: Exception) {
                        }

                        // Only a status of 0 shows Pending; any other value, for example 2, shows
                        // Verified. The position status below uses the same rule.
                        if (model.user.service.status == 0) {
                            requireView().findViewById<AppCompatTextView>(R.id.tv_status_service)
                                .setText("Pending")
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.tv_status_service)
                                .setText("Verified")
                        }

                        if (model.user.position.status == 0) {
                            requireView().findViewById<AppCompatTextView>(R.id.tv_status_position)
                                .setText("Pending")
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.tv_status_position)
                                .setText("Verified")
                        }
                    } else {
                        if (activity != null) Utils.showAlertDialog(requireActivity(), model.msg)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Dismisses the loader and shows the message. Concatenating with "" turns a null message into
     * the text "null" instead of failing.
     */
    override fun onFailure(errorMessage: String?) {
        Utils.dismissLoader(hud!!)
        if (activity != null) Utils.showAlertDialog(requireActivity(), "" + errorMessage)
    }
}
