/*
 * Collects a name, email and password, checks them, and passes them with a Facebook id to
 * CompleteProfileActivity, with Facebook login able to prefill the name and email. onCreate calls
 * initFacebook first, which revokes any existing Facebook session and registers a login callback.
 * The Facebook button starts a login, and its result comes back through onActivityResult to the
 * callback manager. A successful login fires a Graph request whose response fills the email field,
 * and the name field and facebookId come from the SDK profile. The next button validates the
 * fields in order and launches the next screen.
 */
package com.jalnevex.sixstar.uiPage

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.Utils
import java.util.Arrays
import kotlinx.android.synthetic.main.activity_registration.*

class RegistrationActivity : AppCompatActivity() {
    // Both Facebook fields are assigned in initFacebook, which onCreate runs before any click
    // handler, onActivityResult or onDestroy can use them.
    private lateinit var mLoginManager: LoginManager
    private lateinit var mFacebookCallbackManager: CallbackManager
    private var facebookId: String = ""
    // Only created when no profile is cached when the Graph response arrives, so it is often null.
    private var mProfileTracker: ProfileTracker? = null

    private var hud: KProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        initFacebook()
        btn_next.setOnClickListener {
            signUpAPICall()
        }
        fbLogin.setOnClickListener {
            if (Utils.isInternetON()) {
                // The login result comes back through onActivityResult, which passes it to
                // mFacebookCallbackManager, and that in turn calls the onSuccess, onCancel or
                // onError registered in initFacebook.
                mLoginManager.logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_friends"))
            } else {
                Utils.showAlertDialog(this, "No Internet!")
            }
        }
    }

    private fun initFacebook() {
        Log.d("ROHAN", "initFacebook")
        mFacebookCallbackManager = CallbackManager.Factory.create()
        mLoginManager = LoginManager.getInstance()
        // The revoke call is asynchronous, so the callback below is registered before that logout
        // actually happens.
        disconnectFromFacebook()
        mLoginManager.registerCallback(mFacebookCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Log.d("ROHAN", "onSuccess " + loginResult.accessToken)
                        try {
                            // A failure to build or start the Graph request is only printed, and
                            // the form is left unfilled.
                            facebookGraphRequest(loginResult)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onCancel() {
                        Log.d("ROHAN", "initFacebook onCancel")
                    }

                    override fun onError(error: FacebookException) {
                        Log.d("ROHAN", "OnError " + error.message)
                    }

                })

    }

    private fun facebookGraphRequest(loginResult: LoginResult) {
        Log.d("ROHAN", "facebookGraphRequest")
        // optString returns an empty string when the response has no email, so the email field can
        // end up blank even after a successful login.
        val request = GraphRequest.newMeRequest(loginResult.accessToken) { `object`, response ->
            if (Profile.getCurrentProfile() == null) {
                mProfileTracker = object : ProfileTracker() {
                    override fun onCurrentProfileChanged(
                            oldProfile: Profile?,
                            currentProfile: Profile?
                    ) {
                        Log.d("ROHAN", "OBJECT PRINT CURRENT PROFILE" + `object`)
                        // A profile change without an id is ignored, and the tracker keeps waiting
                        // for the next one.
                        if (currentProfile?.id == null) {
                            return
                        }
                        try {
                            et_email.setText(`object`.optString("email"));
                            et_name.setText(currentProfile.name)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        facebookId = currentProfile.id
                        // Stops tracking after the first profile with an id, so later profile
                        // changes cannot overwrite the fields again.
                        stopTracking()
                    }
                }
                mProfileTracker!!.startTracking()
            } else {
                // The cached profile already exists here, so the fields are filled at once without
                // a tracker.
                val userProfile = Profile.getCurrentProfile()
                try {
                    val fbEmail = `object`.optString("email");
                    et_email.setText(fbEmail)
                    et_name.setText(userProfile.name)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // facebookId stays an empty string unless a profile was read, and that empty value
                // is what gets passed on as FACEBOOK_ID.
                facebookId = userProfile.id
            }
        }
        val parameters = Bundle()
        // Of these fields only email is read, while the name and id come from Profile instead.
        parameters.putString("fields", "id, first_name, last_name, email")
        request.parameters = parameters
        request.executeAsync()
    }

    fun disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return  // already logged out
        }
        // A DELETE on /me/permissions/ revokes the app's grants. The callback logs out locally
        // whatever the response says.
        GraphRequest(
                AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
                GraphRequest.Callback {
                    mLoginManager.logOut()
                    Log.d("ROHAN", "facebook logout")
                }).executeAsync()
    }

    private fun logOutFromFB() {
        if (FacebookSdk.isInitialized()) {
            if (LoginManager.getInstance() != null) LoginManager.getInstance().logOut()
        } else {
            FacebookSdk.sdkInitialize(applicationContext);
            if (LoginManager.getInstance() != null) LoginManager.getInstance().logOut()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops later login results from reaching a callback that writes into
        // this activity's views.
        mLoginManager.unregisterCallback(mFacebookCallbackManager);
        mLoginManager.logOut();
        // A profile that never came must not reach this screen once it is gone.
        mProfileTracker?.stopTracking()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("ROHAN", "LOGIN FB onActivityResult")
        // Without this forwarding, the FacebookCallback registered in initFacebook would never be
        // called.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }


    private fun signUpAPICall() {
        Utils.hideKeyBoard(et_name, this@RegistrationActivity)
        if (Utils.isInternetON()) {
            // The checks run in order and only the first failing field gets focus and an error. An
            // error from an earlier attempt stays visible until every check passes. For example, a
            // blank name with a bad email shows only the name error.
            if (et_name.text!!.toString().length == 0) {
                et_name.requestFocus()
                il_name.error = "Name can't be blank!"
            } else if (et_email.text!!.toString().length == 0
                    || !Patterns.EMAIL_ADDRESS.matcher(et_email.text.toString().trim()).matches()) {
                et_email.requestFocus()
                il_email.error = "Enter valid Email!"
            } else if (et_password.text!!.toString().length == 0) {
                et_password.requestFocus()
                il_password.error = "Password can't be blank!"
            } else if (et_confirm_password.text!!.toString().length == 0) {
                et_confirm_password.requestFocus()
                il_confirm_password.error = "Confirm Password can't be blank!"
            } else if (et_password.text!!.toString().trim() != et_confirm_password.text!!.toString().trim()) {
                et_confirm_password.requestFocus()
                il_confirm_password.error = "Confirm Password should be same!"
            } else {
                il_name.error = null
                il_email.error = null
                il_password.error = null
                il_confirm_password.error = null

                val intent = Intent(this@RegistrationActivity, CompleteProfileActivity::class.java)
                intent.putExtra(Constants.NAME, et_name.text!!.toString().trim())
                intent.putExtra(Constants.EMAIL, et_email.text!!.toString().trim())
                // The trimmed confirmation is sent, which the check above makes equal to the
                // trimmed password.
                intent.putExtra(Constants.PASSWORD, et_confirm_password.text!!.toString().trim())
                intent.putExtra(Constants.FACEBOOK_ID, facebookId)
                startActivity(intent)
                // finish removes this screen, so going back from the next screen does not return
                // here.
                finish()
            }

        } else {
            if (hud != null) {
                Utils.dismissLoader(hud!!)
            }
            Utils.showAlertDialog(this@RegistrationActivity, "No Internet!")
        }
    }


}
