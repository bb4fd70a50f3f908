/*
 * Collects the remaining sign-up details and registers the account. Service and position choices
 * come from one servicePositions fetch. Services open in a BottomSheetBankName sheet, and a pick
 * returns through onBankNameClick, which loads that service's positions for a second sheet built
 * here. Sign-up validates the form, fetches a Firebase token, then sends SignUpRequest. Both
 * requests share this activity as listener and are told apart by their tags in onSuccess, and a
 * successful sign-up moves on to VerifyOtpActivity.
 */
package com.jalnevex.sixstar.uiPage

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.MotionEvent
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.adapter.PositionListAdapter
import com.jalnevex.sixstar.model.PositionSer
import com.jalnevex.sixstar.model.Service
import com.jalnevex.sixstar.model.ServicePositionsResponse
import com.jalnevex.sixstar.model.SignUpRequest
import com.jalnevex.sixstar.model.SignUpResponse
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.BottomSheetBankName
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.Utils
import kotlinx.android.synthetic.main.activity_complete_profile.*
import retrofit2.Call
import retrofit2.Response

/**
 * Second sign-up step: takes name, email, password and Facebook id from RegistrationActivity, asks
 * for phone, zip, service and position, and sends the sign-up request. The OTP is verified next.
 */
class CompleteProfileActivity : AppCompatActivity(), RetrofitListener, BottomSheetBankName.BankNameClickListener {
    /**
     * Shown before each request and dismissed in onSuccess or onFailure.
     */
    private var hud: KProgressHUD? = null
    private var networkClient: RetroClient? = null
    private var name = ""
    private var email = ""
    private var password = ""
    private var facebookId = ""

    /** Empty until chosen in the sheets; choosing another service clears the position. */
    private var serviceId: String = ""
    private var positionId: String = ""
    private val serviceList = ArrayList<Service>()
    private var positionTypeList: ArrayList<PositionSer> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)
        networkClient = RetroClient(this, this)

        // All four extras must be present, the Facebook id included, since !! throws on a missing
        // one.
        name = intent.getStringExtra(Constants.NAME)!!
        email = intent.getStringExtra(Constants.EMAIL)!!
        password = intent.getStringExtra(Constants.PASSWORD)!!
        facebookId = intent.getStringExtra(Constants.FACEBOOK_ID)!!
        // After a rotation, a pick in the restored service sheet looks up this list again.
        (savedInstanceState?.getSerializable(Constants.SERVICES) as ArrayList<Service>?)?.let { serviceList.addAll(it) }

        // The first tap only fetches the services; the reply taps again to open the sheet.
        rl_service.setOnClickListener {
            // Picks in this sheet come back through onBankNameClick.
            if (serviceList.size != 0) {
                BottomSheetBankName(serviceList).show(supportFragmentManager, "service")
            } else {
                fetchServiceList()
            }
        }

        rl_position.setOnClickListener {
            // Needs a chosen service that has positions. Otherwise the tap fetches services, and
            // the reply reopens the service sheet. So a user who has not picked a service, or
            // picked one with no positions, is sent back to choosing one.
            if (positionTypeList.size != 0 && serviceId != "") {
                val sheetView = layoutInflater.inflate(R.layout.layout_service_position_list, null)
                val bottomDialog = BottomSheetDialog(this)
                bottomDialog.setCanceledOnTouchOutside(true)
                sheetView.findViewById<AppCompatTextView>(R.id.tv_choose_filter).setText("Choose PositionType")
                val adapter = PositionListAdapter(this, positionTypeList)
                val listView = sheetView.findViewById<ListView>(R.id.listView_bank_name)
                listView.setAdapter(adapter)
                // The tapped item's id is kept as text, the form SignUpRequest sends it in.
                listView.setOnItemClickListener { _, _, position, _ ->
                    val model = adapter.getItem(position)!!
                    positionId = model.id.toString()
                    tv_position.setText(model.position_name)
                    bottomDialog.dismiss()
                }
                // On a press the parent is told not to intercept, so dragging scrolls the list
                // instead of the sheet, and a release lets the parent intercept again. The list
                // still handles the event itself, so item clicks fire, and returning true marks
                // the event consumed.
                listView.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                        MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                    v.onTouchEvent(event)
                    true
                }
                bottomDialog.setContentView(sheetView)
                bottomDialog.show()
            } else {
                fetchServiceList()
            }
        }

        btn_sign_up.setOnClickListener {
            signUpAPICall()
        }
    }

    /**
     * serviceId and positionId are not saved, so after recreation the sign-up checks ask for both
     * picks again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(Constants.SERVICES, serviceList)
    }

    /**
     * first throws if no service has this id. The id comes from a sheet built on serviceList,
     * which is why that list survives rotation. For example, picking id 4 after id 2 clears the
     * old position and loads service 4's positions.
     */
    override fun onBankNameClick(service_name: String, service_id: Int) {
        serviceId = service_id.toString()
        tv_service.setText(service_name)
        positionId = ""
        tv_position.setText("Choose Position Type")
        positionTypeList = serviceList.first { it.id == service_id }.position
    }

    private fun fetchServiceList() {
        // Without a connection no request is made. Any loader left from earlier is dismissed and
        // an alert is shown.
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(this)
            // This tag must match the one checked in onSuccess.
            networkClient!!.makeHttpRequest(
                networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                    .fetchServicePositionsList(), "getServicePositions"
            )
        } else {
            if (hud != null) Utils.dismissLoader(hud!!)
            Utils.showAlertDialog(this, "No Internet!")
        }
    }

    private fun signUpAPICall() {
        Utils.hideKeyBoard(et_phone, this)
        if (Utils.isInternetON()) {
            // Checks stop at the first failing field, which gets focus and the message.
            if (et_phone.text!!.toString().length == 0
                || !Patterns.PHONE.matcher(et_phone.text.toString().trim()).matches()
                || et_phone.text.toString().trim().length < 10) {
                // Reached, for example, with "12345", whose length is below 10. Spaces around a
                // number are trimmed before the pattern and length checks, but the empty check
                // uses the raw text.
                et_phone.requestFocus()
                il_phone.error = "Enter Valid Mobile!"
            } else if (et_zip.text!!.toString().length == 0) {
                et_zip.requestFocus()
                il_zip.error = "Zip Code can't be blank!"
            } else if (serviceId == "") {
                Utils.showAlertDialog(this, "Select Service/Trade Category")
            } else if (positionId == "") {
                Utils.showAlertDialog(this, "Select Position Type")
            } else {
                // Errors are cleared only once every check passes.
                il_phone.error = null
                il_zip.error = null

                hud = Utils.showLoader(this)
                val signUpRequest = SignUpRequest()
                signUpRequest.name = name
                signUpRequest.email = email
                signUpRequest.password = password
                signUpRequest.phone = et_phone.text.toString().trim()
                signUpRequest.zip = et_zip.text.toString().trim()
                signUpRequest.service_id = serviceId
                signUpRequest.position_type_id = positionId
                signUpRequest.fbId = facebookId
                signUpRequest.device_type = Constants.deviceType
                // The token arrives asynchronously, so the request is sent from this completion
                // callback. If fetching the token fails, sign-up still goes out with an empty
                // token. The loader stays up across both steps.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener<InstanceIdResult?> { task ->
                        signUpRequest.device_token = if (task.isSuccessful) task.result?.token ?: "" else ""
                        val call = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                            .signUpUser(signUpRequest)
                        // The tag "signUp" selects the sign-up branch in onSuccess.
                        networkClient!!.makeHttpRequest(call, "signUp")
                    })
            }
        } else {
            if (hud != null) Utils.dismissLoader(hud!!)
            Utils.showAlertDialog(this, "No Internet!")
        }
    }

    override fun onSuccess(call: Call<*>?, response: Response<*>?, methodName: String?) {
        // hud is non-null here, since both requests set it before enqueueing.
        Utils.dismissLoader(hud!!)
        try {
            if (methodName.equals("getServicePositions")) {
                // A null body, as for a non-2xx reply, or a status other than 1 leaves the screen
                // unchanged and shows no message.
                val model = response?.body() as ServicePositionsResponse?
                if (model != null && model.status == 1) {
                    serviceList.clear()
                    // Clearing first makes each reply replace the list rather than add to it.
                    serviceList.addAll(model.data.services)
                    // An empty list opens nothing, as a tap then would only fetch again.
                    if (serviceList.size != 0) rl_service.performClick()
                }
            } else if (methodName.equals("signUp")) {
                val signUpResponse = response?.body() as SignUpResponse?
                if (signUpResponse != null) {
                    if (signUpResponse.status == 1) {
                        // The OTP was sent to the phone; its check continues to the success screen.
                        val intent = Intent(this, VerifyOtpActivity::class.java)
                        // The phone is read from the field again, trimmed the same way as when it
                        // was sent.
                        intent.putExtra(Constants.MOBILE, et_phone.text.toString().trim())
                        intent.putExtra(Constants.EMAIL, email)
                        intent.putExtra(Constants.FROM_PAGE, Constants.FROM_COMPLETE_PROFILE)
                        startActivity(intent)
                        // finish removes this screen, so going back from the OTP screen does not
                        // return to the form.
                        finish()
                    } else {
                        Utils.showAlertDialog(this, signUpResponse.msg)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A null message is shown as the text "null", since toString is called on the nullable value.
     */
    override fun onFailure(errorMessage: String?) {
        if (hud != null) Utils.dismissLoader(hud!!)
        Utils.showAlertDialog(this, errorMessage.toString())
    }
}
