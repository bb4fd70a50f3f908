/*
 * Checks a 4-character OTP for a phone number and can request a new OTP for an email address. The
 * mobile number, email and originating page arrive as intent extras in onCreate. Both requests go
 * through RetroClient with the tags "verifyOtp" and "resendOtp", and onSuccess branches on that
 * tag to read the matching response type. When verification succeeds, the originating page decides
 * the next screen: the complete-profile flow moves on to RegistrationSuccessActivity, and any
 * other origin goes back.
 */
package com.jalnevex.sixstar.uiPage

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.CommonResponse
import com.jalnevex.sixstar.model.ResendOTPRequest
import com.jalnevex.sixstar.model.ResendOtpResponse
import com.jalnevex.sixstar.model.VerifyOTPRequest
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.Utils
import kotlinx.android.synthetic.main.activity_verify_otp.*
import retrofit2.Call
import retrofit2.Response

class VerifyOtpActivity : AppCompatActivity(), RetrofitListener {
    private var hud: KProgressHUD? = null
    private var networkClient: RetroClient? = null
    private var mobile_num = ""
    private var email_id = ""
    /**
     * Compared with Constants.FROM_COMPLETE_PROFILE after a successful verification to choose the
     * next screen.
     */
    private var from_page = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_otp)
        networkClient = RetroClient(this@VerifyOtpActivity, this@VerifyOtpActivity)

        // Each of the three extras is required, because the !! throws if the launching intent
        // omits any of them.
        mobile_num = intent.getStringExtra(Constants.MOBILE)!!
        email_id = intent.getStringExtra(Constants.EMAIL)!!
        from_page = intent.getStringExtra(Constants.FROM_PAGE)!!

        btn_verify.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The first test catches empty input. The second checks the trimmed length. For
                // example, "12 " trims to "12" with length 2 and gets the error, while " 1234 "
                // trims to "1234" and is sent.
                if (et_otp_remit.getText()!!.length == 0
                    || et_otp_remit.getText()!!.toString().trim().length != 4
                ) {
                    et_otp_remit.requestFocus()
                    et_otp_remit.setError("OTP can't be blank!")
                } else {
                    verifyOTPOnboard(et_otp_remit.getText()!!.toString().trim())
                }
            }
        })

        tv_resend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                 resendOtpAPICall()
            }
        })



    }


    private fun resendOtpAPICall() {
        Utils.hideKeyBoard(rl_otp, this@VerifyOtpActivity)
        if (Utils.isInternetON()) {
            // The loader is held in hud, and onSuccess or onFailure dismisses whichever loader the
            // latest request stored there.
            hud = Utils.showLoader(this@VerifyOtpActivity)

            val resendOTPRequest = ResendOTPRequest()
            // The resend request carries only the email, while verification sends the phone
            // number.
            resendOTPRequest.email = email_id

            // The "resendOtp" tag routes the reply to the second branch of onSuccess.
            val manager = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
            networkClient!!.makeHttpRequest(manager.resendOTP(resendOTPRequest), "resendOtp")
        } else {
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            Utils.showAlertDialog(this@VerifyOtpActivity, "No Internet!")
        }
    }

    private fun verifyOTPOnboard(otp_text: String) {
        Utils.hideKeyBoard(rl_otp, this@VerifyOtpActivity)
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(this@VerifyOtpActivity)

            val verify_OTPRequest = VerifyOTPRequest()
            // The OTP is sent already trimmed by the click handler.
            verify_OTPRequest.phone = mobile_num
            verify_OTPRequest.otp = otp_text

            val manager = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
            networkClient!!.makeHttpRequest(manager.verifyOTP(verify_OTPRequest), "verifyOtp")
        } else {
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            Utils.showAlertDialog(this@VerifyOtpActivity, "No Internet!")
        }
    }

    /**
     * The loader is dismissed first for both tags. Replies with any other tag are ignored after
     * that.
     */
    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        Utils.dismissLoader(hud!!)
        if (method_name.equals("verifyOtp")) {
            try {
                // A null body shows nothing. An exception while reading the body is caught and
                // dropped, so the screen stays as it is.
                val commonResponse = response?.body() as CommonResponse?
                if (commonResponse != null)
                    if (commonResponse.status == 1) {
                        Toast.makeText(
                            this@VerifyOtpActivity,
                            commonResponse.msg,
                            Toast.LENGTH_LONG
                        ).show()
                        // equals compares the string content, so only an exact match of the extra
                        // moves on to the success screen.
                        if (from_page.equals(Constants.FROM_COMPLETE_PROFILE)) {
                            startActivity(
                                Intent(
                                    this@VerifyOtpActivity,
                                    RegistrationSuccessActivity::class.java
                                )
                            )
                            finish()
                        } else {
                            onBackPressed() // finish this activity
                        }
                    } else {
                        // A status other than 1 leaves this screen open and shows the server's
                        // message.
                        Utils.showAlertDialog(this@VerifyOtpActivity, commonResponse.msg)
                    }
            } catch (ex: Exception) {
            }
        }
        else if (method_name.equals("resendOtp")) {
            try {
                val resendOtpResponse = response?.body() as ResendOtpResponse?

                if (resendOtpResponse != null)
                    // Success only shows the message as a toast. The entered OTP and this screen
                    // stay as they are.
                    if (resendOtpResponse.status == 1) {
                        Toast.makeText(
                            this@VerifyOtpActivity,
                            resendOtpResponse.msg,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Utils.showAlertDialog(this@VerifyOtpActivity, resendOtpResponse.msg)
                    }
            } catch (ex: Exception) {
            }
        }

    }


    override fun onFailure(errorMessage: String?) {
        // As in onSuccess, the loader is dismissed first. A null errorMessage becomes the text
        // "null" in the alert.
        Utils.dismissLoader(hud!!)
        Utils.showAlertDialog(this@VerifyOtpActivity, errorMessage.toString())
    }

}
