/*
 * Collects a title and description, checks that neither is blank, and posts them with the stored
 * user's name, email and phone to the contact endpoint. The done button runs validation, then
 * submitDescription shows a loader and hands the Retrofit call to RetroClient. The activity passes
 * itself as RetroClient's listener and receives the result in onSuccess or onFailure. The hud
 * field links these steps: it is set when a request starts and dismissed in either callback. A
 * status of 1 shows the message as a toast and leaves the screen; any other status shows it in a
 * dialog.
 */
package com.jalnevex.sixstar.uiPage

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.CommonResponse
import com.jalnevex.sixstar.model.ContactUsRequest
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.UserManager
import com.jalnevex.sixstar.utility.Utils

import retrofit2.Call
import retrofit2.Response

class ContactUsActivity : AppCompatActivity(), RetrofitListener {

    /**
     * Set only in submitDescription when online; both callbacks dismiss it with !!, so they expect
     * a request to have been started.
     */
    private var hud: KProgressHUD? = null
    private var networkClient: RetroClient ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        networkClient = RetroClient(this, this)

        findViewById<AppCompatImageView>(R.id.iv_back_button).setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatButton>(R.id.btn_done).setOnClickListener {

            // The title is checked first, so at most one field is flagged per tap.
            if (findViewById<TextInputEditText>(R.id.et_title).text!!.toString().trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.et_title).requestFocus()
                findViewById<TextInputLayout>(R.id.il_title).error = "Title can't be blank!"
            } else if (findViewById<TextInputEditText>(R.id.et_description).text!!.toString().trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.et_description).requestFocus()
                findViewById<TextInputLayout>(R.id.il_enter_description).error = "Description can't be blank!"
                // The title passed this time, so its stale error is cleared. A fixed title with a
                // blank description leaves only the description error.
                findViewById<TextInputLayout>(R.id.il_title).error = null
            } else {
                findViewById<TextInputLayout>(R.id.il_title).error = null
                findViewById<TextInputLayout>(R.id.il_enter_description).error = null
                submitDescription(findViewById<TextInputEditText>(R.id.et_title).text!!.toString().trim(),
                    findViewById<TextInputEditText>(R.id.et_description).text!!.toString().trim()
                )
            }
        }
    }

    private fun submitDescription(title: String, description: String) {
        Utils.hideKeyBoard(findViewById<TextInputEditText>(R.id.et_title), this)
        if (Utils.isInternetON()) {
            hud = Utils.showLoader(this)
            val request = ContactUsRequest()
            // Each value is looked up by key in the user details map, so a missing key sends null
            // for that field.
            request.name = UserManager.getInstance().getUserDetails()[UserManager.USER_NAME]
            request.email = UserManager.getInstance().getUserDetails()[UserManager.USER_EMAIL]
            request.phone = UserManager.getInstance().getUserDetails()[UserManager.USER_PHONE]
            request.title = title
            request.description = description
            val call = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                .postContactUs(request)
            // The "contactUs" tag is passed along as the method name, but onSuccess does not check
            // it.
            networkClient!!.makeHttpRequest(call, "contactUs")
        } else {
            // On the offline branch hud is non-null only if an earlier request created it.
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            Utils.showAlertDialog(this, "No Internet!")
        }
    }

    override fun onSuccess(call: Call<*>?, response: Response<*>?, method_name: String?) {
        Utils.dismissLoader(hud!!)
        try {
            // A null body leaves model null, so only the loader is dismissed. Any exception from
            // the cast or the UI calls is swallowed.
            val model = response?.body() as CommonResponse?
            if (model != null) {
                if (model.status == 1) {
                    Toast.makeText(this, model.msg, Toast.LENGTH_LONG).show()
                    onBackPressed()
                } else {
                    Utils.showAlertDialog(this, model.msg)
                }
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    override fun onFailure(errorMessage: String?) {
        Utils.dismissLoader(hud!!)
        // A null message becomes the text "null" through toString().
        Utils.showAlertDialog(this, errorMessage.toString())
    }
}
