/*
 * Runs a password-reset flow with two panels in one layout: an email-and-mobile form that asks the
 * server to send an OTP, and a verify panel that submits the OTP. Each request goes through
 * RetroClient.makeHttpRequest with a tag string. The activity, as RetrofitListener, gets the
 * result in onSuccess or onFailure, where the tag decides how the body is cast and handled. The
 * mobile and email fields carry the checked input from the send step to the later verify and
 * resend calls, and hud holds the loader that each callback dismisses.
 */
package com.jalnevex.sixstar.uiPage

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.CommonResponse
import com.jalnevex.sixstar.model.ForgotOtpRequest
import com.jalnevex.sixstar.model.ResendOTPRequest
import com.jalnevex.sixstar.model.ResendOtpResponse
import com.jalnevex.sixstar.model.VerifyOTPRequest
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.OtpEditText
import com.jalnevex.sixstar.utility.Utils
import retrofit2.Call
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity(), RetrofitListener {
    /**
     * Set by each request method just before the call goes out. onSuccess and onFailure dismiss it
     * with !!, so a callback assumes a loader was shown earlier in this instance.
     */
    private var hud: KProgressHUD? = null
    private var networkClient: RetroClient? = null
    /**
     * Filled only after the send form passes validation. The verify step sends it as the phone,
     * paired with the typed OTP.
     */
    private var mobile_num: String = ""
    /**
     * Filled together with mobile_num; the resend link reuses it, so a resend sends an empty email
     * until a send has been attempted.
     */
    private var email_id: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        // The activity passes itself as the listener, so every response comes back to onSuccess or
        // onFailure here.
        networkClient = RetroClient(this@ForgotPasswordActivity, this)

        // The form starts visible and the verify panel hidden; a successful forgotPassword
        // response swaps the two.
        findViewById<RelativeLayout>(R.id.rl_middle).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layout_verify).visibility = View.GONE

        findViewById<AppCompatButton>(R.id.btn_forget_password_send_otp).setOnClickListener {
            // The email must be non-empty and, after trimming, match EMAIL_ADDRESS; otherwise the
            // email field gets focus and an error.
            if (findViewById<AppCompatEditText>(R.id.et_email_forgot).text!!.toString().isNotEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(findViewById<AppCompatEditText>(R.id.et_email_forgot).text.toString().trim()).matches()) {
                // The trimmed mobile must match PHONE and have at least 10 characters, so "12345"
                // is rejected by length even if the pattern accepts it.
                if (findViewById<AppCompatEditText>(R.id.et_mobile_forgot).text!!.toString().isNotEmpty() && android.util.Patterns.PHONE.matcher(findViewById<AppCompatEditText>(R.id.et_mobile_forgot).text.toString().trim()).matches()
                    && findViewById<AppCompatEditText>(R.id.et_mobile_forgot).text.toString().trim().length >= 10){
                    // Clears errors left from earlier failed attempts before the request starts.
                    findViewById<TextInputLayout>(R.id.il_email_forgot).error = null
                    findViewById<TextInputLayout>(R.id.il_mobile_forgot).error = null
                    mobile_num = findViewById<AppCompatEditText>(R.id.et_mobile_forgot).text!!.toString().trim()
                    email_id = findViewById<AppCompatEditText>(R.id.et_email_forgot).text!!.toString().trim()
                    // Only the email goes to the send endpoint; the mobile is kept for the verify
                    // step.
                    sendOtp(findViewById<AppCompatEditText>(R.id.et_email_forgot).text!!.toString().trim())

                } else {
                    findViewById<AppCompatEditText>(R.id.et_mobile_forgot).requestFocus()
                    findViewById<TextInputLayout>(R.id.il_mobile_forgot).error = "Enter Valid Mobile!"
                }
            } else {
                findViewById<AppCompatEditText>(R.id.et_email_forgot).requestFocus()
                findViewById<TextInputLayout>(R.id.il_email_forgot).error = "Email can't be blank!"
            }
        }
        findViewById<AppCompatButton>(R.id.btn_verify_forgot).setOnClickListener {
            // The trimmed OTP must be exactly 4 characters; any other length gets an error on the
            // OTP field.
            if (findViewById<OtpEditText>(R.id.et_otp_forgot).text!!.toString().isNotEmpty() && findViewById<OtpEditText>(R.id.et_otp_forgot).text!!.toString().trim().length == 4){
                verifyOTPOnSend(mobile_num, findViewById<OtpEditText>(R.id.et_otp_forgot).text!!.toString().trim())
            } else {
                findViewById<OtpEditText>(R.id.et_otp_forgot).requestFocus()
                findViewById<OtpEditText>(R.id.et_otp_forgot).setError("OTP can't be blank!")
            }
        }
        findViewById<AppCompatTextView>(R.id.tv_resend_forgot).setOnClickListener {
            resendOtpAPICall(email_id)
        }
    }

    private fun resendOtpAPICall(email: String) {
        // In each request method, when offline no request is made and only an existing loader from
        // an earlier call is dismissed before the alert.
        Utils.hideKeyBoard(findViewById<AppCompatEditText>(R.id.et_email_forgot), this@ForgotPasswordActivity)
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(this@ForgotPasswordActivity)
            val resendOTPRequest = ResendOTPRequest()
            resendOTPRequest.email = email
            val responseCall: Call<ResendOtpResponse> = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java).resendOTP(resendOTPRequest)
            // The tag "resendOtp" must match the string onSuccess compares against, or the
            // response is ignored.
            networkClient!!.makeHttpRequest(responseCall, "resendOtp")
        } else {
            hud?.let { Utils.dismissLoader(it) }
            Utils.showAlertDialog(this@ForgotPasswordActivity, "No Internet!")
        }
    }

    private fun sendOtp(email: String) {
        Utils.hideKeyBoard(findViewById<AppCompatEditText>(R.id.et_email_forgot), this@ForgotPasswordActivity)
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(this@ForgotPasswordActivity)
            val forgotOtpRequest = ForgotOtpRequest()
            forgotOtpRequest.email = email
            val responseCall: Call<CommonResponse> = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java).forgetPasswordCall(forgotOtpRequest)
            networkClient!!.makeHttpRequest(responseCall, "forgotPassword")
        } else {
            hud?.let { Utils.dismissLoader(it) }
            Utils.showAlertDialog(this@ForgotPasswordActivity, "No Internet!")
        }
    }

    private fun verifyOTPOnSend(mobile: String, otpText: String) {
        Utils.hideKeyBoard(findViewById<AppCompatEditText>(R.id.et_email_forgot), this@ForgotPasswordActivity)
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(this@ForgotPasswordActivity)
            val verifyOTPRequest = VerifyOTPRequest()
            verifyOTPRequest.phone = mobile
            verifyOTPRequest.otp = otpText
            val responseCall: Call<CommonResponse> = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java).verifyOTP(verifyOTPRequest)
            networkClient!!.makeHttpRequest(responseCall, "verifyOtp")
        } else {
            hud?.let { Utils.dismissLoader(it) }
            Utils.showAlertDialog(this@ForgotPasswordActivity, "No Internet!")
        }
    }

    /**
     * The tag picks the branch; a tag that matches none of them is dismissed and otherwise
     * ignored.
     */
    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        Utils.dismissLoader(hud!!)
        if (method_name == "verifyOtp") {
            try {
                // A null body skips all handling, and any exception in the branch, such as a
                // failed cast, is swallowed, leaving the screen as it was.
                val commonResponse = response?.body() as CommonResponse?
                if (commonResponse != null) {
                    // Status 1 counts as success; any other value shows the server's msg in an
                    // alert.
                    if (commonResponse.status == 1) {
                        val message = commonResponse.msg
                        Toast.makeText(this@ForgotPasswordActivity, message, Toast.LENGTH_LONG).show()
                        val intent = Intent(this@ForgotPasswordActivity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        // NEW_TASK with CLEAR_TASK removes the task's existing activities before
                        // LoginActivity starts, so back does not return here.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        Utils.showAlertDialog(this@ForgotPasswordActivity, commonResponse.msg)
                    }
                }
            } catch (e: Exception) {
            }
        } else if (method_name == "forgotPassword") {
            try {
                val commonResponse = response?.body() as CommonResponse?
                if (commonResponse != null) {
                    if (commonResponse.status == 1) {
                        val message = commonResponse.msg
                        Toast.makeText(this@ForgotPasswordActivity, message, Toast.LENGTH_LONG).show()
                        // Hides the form and shows the verify panel, which is how the user reaches
                        // the OTP entry.
                        findViewById<RelativeLayout>(R.id.rl_middle).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.layout_verify).visibility = View.VISIBLE
                    } else {
                        Utils.showAlertDialog(this@ForgotPasswordActivity, commonResponse.msg)
                    }
                }
            } catch (e: Exception) {
            }
        } else  if (method_name == "resendOtp") {
            try {
                // Resend replies are cast to ResendOtpResponse; success only shows a toast and
                // leaves the panels unchanged.
                val commonResponse = response?.body() as ResendOtpResponse?
                if (commonResponse != null) {
                    if (commonResponse.status == 1) {
                        val message = commonResponse.msg
                        Toast.makeText(this@ForgotPasswordActivity, message, Toast.LENGTH_LONG).show()
                    } else {
                        Utils.showAlertDialog(this@ForgotPasswordActivity, commonResponse.msg)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onFailure(errorMessage: String?) {
        // A null errorMessage becomes the text "null" through toString.
        Utils.dismissLoader(hud!!)
        Utils.showAlertDialog(this@ForgotPasswordActivity, errorMessage.toString())
    }
}
