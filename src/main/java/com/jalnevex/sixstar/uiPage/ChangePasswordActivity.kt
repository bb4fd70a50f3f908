/*
 * Lets the user change their password by checking the email, old password and new password fields,
 * then sending them through RetroClient. The result comes back through the RetrofitListener
 * callbacks, and both callbacks close the loader. The loader is stored in hud when a request is
 * sent and closed in onSuccess or onFailure. networkClient is created in onCreate and must exist
 * before the button is tapped.
 */
package com.jalnevex.sixstar.uiPage

import android.os.Bundle
import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.ChangePasswordRequest
import com.jalnevex.sixstar.model.CommonResponse
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.Utils
import kotlinx.android.synthetic.main.activity_change_password.*
import retrofit2.Call
import retrofit2.Response

class ChangePasswordActivity  : AppCompatActivity(), RetrofitListener {
    /**
     * Set only when a request is sent; both callbacks dismiss it with !!, so they rely on a
     * request having set it first.
     */
    private var hud: KProgressHUD? = null
    private var networkClient: RetroClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        // Registers this activity as the listener, so responses arrive at onSuccess and onFailure
        // below.
        networkClient = RetroClient(this, this)

        btn_change_password.setOnClickListener{changePasswordAPICall()}
        iv_back_button.setOnClickListener { onBackPressed() }
    }

    /**
     * Checks fields in order (email, old password, new password) and stops at the first failure,
     * marking only that field; with an empty email and an empty password, only the email error
     * shows.
     */
    private fun changePasswordAPICall() {
        Utils.hideKeyBoard(et_email_change, this)
        if (Utils.isInternetON()) {
            // The empty check uses raw text but the pattern uses trimmed text, so an email of only
            // spaces passes the first test and fails the second.
            if (et_email_change.getText()!!.toString().length == 0 || !Patterns.EMAIL_ADDRESS.matcher(
                    et_email_change.getText().toString().trim()
                ).matches()
            ) { et_email_change.requestFocus()
                il_email_change.error = "Enter valid Email!"
            } else if (et_password.getText()!!.toString().length == 0) {
                et_password.requestFocus()
                il_password.error = "Old Password can't be blank!"
            } else if (et_password_new.getText()!!.toString().length == 0) {
                et_password_new.requestFocus()
                il_new_password.error = "New Password can't be blank!"
            } else {
                // Clears all three errors so messages from earlier attempts don't stay on screen.
                il_email_change.error = null
                il_password.error = null
                il_new_password.error = null
                hud = Utils.showLoader(this)
                val changePRequest = ChangePasswordRequest()
                changePRequest.email = et_email_change.getText().toString().trim()
                changePRequest.old_password = et_password.getText().toString().trim()
                changePRequest.password = et_password_new.getText().toString().trim()
                val restInterface = networkClient!!.retrofit.create(
                    RetroClient.RestInterface::class.java
                )
                val call = restInterface.changePasswordCall(changePRequest)
                // The "changePassword" tag is passed along, but onSuccess does not read
                // method_name.
                networkClient!!.makeHttpRequest(call, "changePassword")
            }
        } else {
            // When offline, closes any loader still open from an earlier request before showing
            // the alert.
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            Utils.showAlertDialog(this, "No Internet!")
        }
    }


    /**
     * Treats status 1 as success: shows a toast and leaves the screen. Any other status shows msg
     * in a dialog. A null body only closes the loader, and any exception, such as a failed cast,
     * is ignored.
     */
    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        Utils.dismissLoader(hud!!)
        try {
            val commonResponse = response?.body() as CommonResponse?
            if (commonResponse != null) {
                if(commonResponse.status==1)
                {
                    Toast.makeText(this, commonResponse.msg, Toast.LENGTH_SHORT).show()
                    onBackPressed()
                }
                else{
                    Utils.showAlertDialog(this, commonResponse.msg)
                }

            }
        } catch (e: Exception) {
            return
        }
    }

    override fun onFailure(errorMessage: String?) {
        Utils.dismissLoader(hud!!)
        // A null errorMessage becomes the text "null" through toString.
        Utils.showAlertDialog(this, errorMessage.toString())

    }
}
