/*
 * Shows a full-screen splash for 2 seconds, then opens Home when UserManager reports a logged-in
 * user, otherwise Login, and finishes itself. The delayed start is posted on a Handler that the
 * activity owns, and onDestroy removes it. getKeyHashForFB logs a Base64 SHA digest of each
 * signing certificate of the app package.
 */
package com.jalnevex.sixstar.uiPage

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.utility.UserManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class SplashActivity : AppCompatActivity() {
    /**
     * Created during construction on the main thread, so posted work runs on the main looper.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)

        startLogIn()
    }

    /**
     * Package-lookup and digest-algorithm failures are caught and ignored, so nothing is logged in
     * those cases.
     */
    private fun getKeyHashForFB() { //To Generate KeyHash FB
        try {
            val info: PackageInfo = getPackageManager().getPackageInfo(
                getApplicationContext()
                    .getPackageName(), PackageManager.GET_SIGNATURES
            )
            for (signature: Signature in info.signatures) {
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.e(
                    "DEV FB KEY HASH: ",
                    Base64.encodeToString(md.digest(), Base64.DEFAULT)
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NoSuchAlgorithmException) {
        }
    }

    fun startLogIn() {
        // After 2000 ms the check runs on the main thread.
        handler.postDelayed(
            {
                if (UserManager.getInstance().isUserLoggedIN()) {
                    val homeIntent = Intent(this, HomeActivity::class.java)
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // setFlags replaces the flags set on the line before, leaving NEW_TASK and
                    // CLEAR_TASK. These start Home in a cleared task, so Back cannot return to the
                    // splash.
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(homeIntent);
                    finish();

                } else {
                    val loginIntent = Intent(this, LoginActivity::class.java)
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Same as the Home branch: only NEW_TASK and CLEAR_TASK remain, and Login
                    // becomes the root of a cleared task.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(loginIntent);
                    finish();
                }

            },
            2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash (Back) within the 2 s drops the pending start of Home or Login.
        handler.removeCallbacksAndMessages(null)
    }
}
