/*
 * Signs a user in by email and password or through Facebook, and both paths end in a server
 * request whose reply comes back to onSuccess or onFailure. The email path checks the fields,
 * shows a loader, waits for the Firebase instance token and then sends a request tagged "login".
 * The Facebook path uses LoginManager; its result is fed in through onActivityResult, a Graph "me"
 * request follows, and the profile id, read at once or when ProfileTracker reports it, is sent
 * with the tag "checkExist". onSuccess uses the tag to pick a branch, stores the user through
 * UserManager and opens HomeActivity on a new task.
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
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.CheckFbExistResponse
import com.jalnevex.sixstar.model.FbCheckRequest
import com.jalnevex.sixstar.model.LogInResponse
import com.jalnevex.sixstar.model.LoginBodyRequest
import com.jalnevex.sixstar.network.RetroClient
import com.jalnevex.sixstar.network.RetrofitListener
import com.jalnevex.sixstar.utility.Constants
import com.jalnevex.sixstar.utility.UserManager
import com.jalnevex.sixstar.utility.Utils
import java.util.Arrays
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Response

class LoginActivity : AppCompatActivity(), RetrofitListener {
    /**
     * Set only in loginAPICall. Other paths dismiss it only when it is non-null, and it is never
     * reset after dismissal, so it can still hold the loader from an earlier email attempt.
     */
    private var hud: KProgressHUD? = null
    /**
     * Built in onCreate. The later `!!` uses depend on onCreate having run first.
     */
    private var networkClient: RetroClient? = null
    /**
     * Holds the most recent Facebook profile id. It is written just before loginWithFaceBook sends
     * it.
     */
    private var facebookId: String = ""
    /**
     * Created only when the Graph reply arrives before Profile.getCurrentProfile() is available.
     * It is stopped on the first profile that has an id, or in onDestroy.
     */
    private var mProfileTracker: ProfileTracker? = null
    /**
     * Assigned in initFacebook. The fbLogin listener, onDestroy and the disconnect code all rely
     * on that assignment having happened.
     */
    private lateinit var mLoginManager: LoginManager
    /**
     * onActivityResult passes the login result to this manager, which routes it to the callback
     * registered in initFacebook.
     */
    private lateinit var mFacebookCallbackManager: CallbackManager // initialize FBCAllBackManager type obj.

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The activity implements RetrofitListener and is handed to the client, so request results
        // are expected at onSuccess and onFailure below.
        networkClient = RetroClient(this, this)

        // Must run before any click, onActivityResult or onDestroy, because those read the
        // lateinit Facebook fields it sets.
        initFacebook()

        btn_login.setOnClickListener {
            loginAPICall()
        }

        // Both intents are built once and reused on every click.
        val signUpIntent = Intent(this, RegistrationActivity::class.java)
        val forgotPasswordIntent = Intent(this, ForgotPasswordActivity::class.java)
        btn_sign_up_page.setOnClickListener {
            startActivity(signUpIntent)
        }
        tv_forgot_password.setOnClickListener {
            startActivity(forgotPasswordIntent)
        }

        fbLogin.setOnClickListener {
            if (Utils.isInternetON()) {
                // The outcome does not come back from this call. It arrives through
                // onActivityResult, then the callback manager, then the FacebookCallback's
                // onSuccess.
                mLoginManager.logInWithReadPermissions(
                    this,
                    Arrays.asList("email", "public_profile", "user_friends")
                )
            } else {
                Utils.showAlertDialog(this, "No Internet!")
            }
        }
    }

    private fun loginAPICall() {
        Utils.hideKeyBoard(cn_layout, this)

        if (Utils.isInternetON()) {
            if (et_email_login.text.toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(
                    et_email_login.text.toString().trim { it <= ' ' }).matches()
            ) {
                et_email_login.requestFocus()
                il_phone.error = "Enter valid Email !"
                return
            } else if (et_password.text.toString().isEmpty()) {
                // Clears any earlier email error, so only the password error is shown.
                il_phone.error = null
                et_password.requestFocus()
                il_password.error = "Password can't be blank!"
                return
            } else {
                il_phone.error = null
                il_password.error = null
            }

            // The loader is shown before the asynchronous token fetch. It is dismissed in
            // onSuccess or onFailure once the request finishes.
            hud = Utils.showLoader(this)
            val loginRequest = LoginBodyRequest()
            loginRequest.email = et_email_login.text.toString().trim { it <= ' ' }
            loginRequest.password = et_password.text.toString().trim { it <= ' ' }
            loginRequest.device_type = Constants.deviceType
            // The request is built and sent only inside this completion listener, so device_token
            // is always set before sending. A failed fetch or a null token gives an empty string.
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener<InstanceIdResult?> { task ->
                    if (task.isSuccessful) {
                        loginRequest.device_token = task.result?.token ?: ""
                    } else {
                        loginRequest.device_token = ""
                    }
                    val call = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                        .loginUser(loginRequest)
                    // The "login" tag selects the first branch of onSuccess.
                    networkClient!!.makeHttpRequest(call, "login")

                })


        } else {
            // No loader was shown in this call. This dismisses only one left over from an earlier
            // attempt.
            if (hud != null) Utils.dismissLoader(hud!!)
            Utils.showAlertDialog(this, "No Internet!")
        }

    }

    /**
     * Handles replies from both login paths, told apart by methodName. The body is read as the
     * type that branch expects, and a status of 1 is treated as success, while any other status
     * shows the server's msg. Any exception thrown while reading the reply is caught and ignored,
     * which leaves the user on this screen with no message.
     */
    override fun onSuccess(call: Call<*>?, response: Response<*>?, methodName: String?) {
        if (hud != null) Utils.dismissLoader(hud!!)
        try {
            if (methodName.equals("login")) {
                // A null body gives null and does nothing. A body of another type throws
                // ClassCastException, which the outer catch swallows.
                val loginResponse = response?.body() as LogInResponse?
                if (loginResponse != null) {
                    if (loginResponse.status == 1) {
                        UserManager.getInstance().loginUser(
                            loginResponse.user.name,
                            loginResponse.user.id,
                            loginResponse.user.phone,
                            loginResponse.user.email,
                            loginResponse.user.profile_pic,
                            loginResponse.user.zip,
                            true
                        )

                        // Service and position ids are stored as strings.
                        UserManager.getInstance().saveServicePosition(
                            loginResponse.user.service.name,
                            loginResponse.user.position.name,
                            loginResponse.user.service.id.toString(),
                            loginResponse.user.position.id.toString()
                        )
                        val intent = Intent(this, HomeActivity::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        // This assignment replaces the CLEAR_TOP value set just above, so only
                        // CLEAR_TASK and NEW_TASK take effect. The back stack is cleared, and Back
                        // from HomeActivity does not return here.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        // Removes the login screen.
                        finish()
                    } else {
                        Utils.showAlertDialog(this, loginResponse.msg)
                    }
                }
            } else if (methodName.equals("checkExist")) {
                if (hud != null) Utils.dismissLoader(hud!!)

                // Same flow as the "login" branch, but the user object is nested under data.
                val loginResponse = response?.body() as CheckFbExistResponse?
                if (loginResponse != null) {
                    if (loginResponse.status == 1) {
                        UserManager.getInstance().loginUser(
                            loginResponse.data.user.name,
                            loginResponse.data.user.id,
                            loginResponse.data.user.phone,
                            loginResponse.data.user.email,
                            loginResponse.data.user.profile_pic,
                            loginResponse.data.user.zip,
                            true
                        )

                        UserManager.getInstance().saveServicePosition(
                            loginResponse.data.user.service.name,
                            loginResponse.data.user.position.name,
                            loginResponse.data.user.service.id.toString(),
                            loginResponse.data.user.position.id.toString()
                        )

                        val intent = Intent(this, HomeActivity::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        Utils.showAlertDialog(this, loginResponse.msg)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onFailure(errorMessage: String?) {
        if (hud != null) Utils.dismissLoader(hud!!)
        // For a null message, Kotlin's toString on a nullable gives the text "null", which is then
        // shown.
        Utils.showAlertDialog(this, errorMessage.toString())
    }

    private fun initFacebook() {
        Log.d("DEVTAG", "initFacebook")
        mFacebookCallbackManager =
            CallbackManager.Factory.create() // initialize the callback manager
        mLoginManager =
            LoginManager.getInstance() // create instance of login manager
        // One callback is registered per activity instance. Cancel and error only log, so the user
        // gets no message in those cases.
        mLoginManager.registerCallback(
            mFacebookCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Log.d("DEVTAG", "onSuccess " + loginResult.accessToken) // access token for that particular user
                    try {
                        // Exceptions thrown while the Graph request is being set up are printed
                        // and then dropped.
                        facebookGraphRequest(loginResult)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onCancel() {
                    Log.d("DEVTAG", "initFacebook onCancel")
                }

                override fun onError(error: FacebookException) {
                    Log.d("DEVTAG", "OnError " + error.message)
                }
            })
    }

    private fun facebookGraphRequest(loginResult: LoginResult) {
        // now using the graph api here with the access token
        Log.d("DEVTAG", "facebookGraphRequest")
        // The callback takes the id from the Facebook Profile, not from jsonObject.
        val request = GraphRequest.newMeRequest(
            loginResult.accessToken
        ) { jsonObject, response ->
            if (Profile.getCurrentProfile() == null) {
                mProfileTracker = object : ProfileTracker() {
                    override fun onCurrentProfileChanged(
                        oldProfile: Profile?,
                        currentProfile: Profile?
                    ) {
                        Log.d(
                            "DEVTAG",
                            "OBJECT PRINT CURRENT PROFILE" + jsonObject
                        )
                        // A change with no profile, such as after a logout, is ignored and
                        // tracking goes on.
                        if (currentProfile?.getId() == null) {
                            return
                        }
                        var email = ""
                        val facebookId = currentProfile.getId()
                        try {
                            email = jsonObject.optString("email")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Tracking stops before the request is sent, so one login produces only
                        // one checkExist call.
                        stopTracking()
                        this@LoginActivity.facebookId = facebookId
                        loginWithFaceBook(facebookId)
                    }
                }
                mProfileTracker!!.startTracking()
            } else {
                val currentProfile = Profile.getCurrentProfile()
                var email = ""
                val facebookId = currentProfile.id
                try {
                    email = jsonObject.optString("email")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                this@LoginActivity.facebookId = facebookId
                loginWithFaceBook(facebookId)
            }
        }

        //Here we put the requested fields to be returned from the JSONObject
        val parameters = Bundle()
        // Limits the Graph reply to these fields.
        parameters.putString("fields", "id, first_name, last_name, email")
        request.parameters = parameters
        // Returns at once. The callback above runs later, when the response arrives.
        request.executeAsync()
    }


    /**
     * Revokes the app's permissions with a DELETE on /me/permissions, then logs out inside the
     * callback. It returns early when there is no current access token.
     */
    fun disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return  // already logged out
        }

        GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, GraphRequest.Callback {
            mLoginManager.logOut();
            Log.d("DEVTAG","facebook logout")
        }).executeAsync()
    }

    private fun logOutFromFB() {
        // If the SDK is not yet initialized, it is initialized with the application context before
        // LoginManager is used.
        if (FacebookSdk.isInitialized()) {
            if (LoginManager.getInstance() != null)
                LoginManager.getInstance().logOut()
        } else {
            FacebookSdk.sdkInitialize(applicationContext)
            if (LoginManager.getInstance() != null)
                LoginManager.getInstance().logOut()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After unregistering, results for this destroyed activity no longer reach the callback.
        mLoginManager.unregisterCallback(mFacebookCallbackManager)
        mLoginManager.logOut()// log out from Facebook when the activity is destroyed
        // A profile that never came must not reach this screen once it is gone.
        mProfileTracker?.stopTracking()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("DEVTAG", "LOGIN FB onActivityResult")
        // Without this forwarding, the Facebook login result never reaches the registered
        // callback.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends the profile id tagged "checkExist". No loader is shown on this path.
     */
    private fun loginWithFaceBook(facebookId: String) {
        Utils.hideKeyBoard(cn_layout, this)
        if (Utils.isInternetON()) {
            val fbBody = FbCheckRequest()
            fbBody.fbId = facebookId
            val call = networkClient!!.retrofit.create(RetroClient.RestInterface::class.java)
                .checkFbLogin(fbBody)
            networkClient!!.makeHttpRequest(call, "checkExist")
        } else {
            if (hud != null) Utils.dismissLoader(hud!!)
            Utils.showAlertDialog(this, "No Internet!")
        }
    }
}
