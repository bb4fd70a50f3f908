package com.jalnevex.sixstar.uiPage

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnevex.sixstar.R
import kotlinx.android.synthetic.main.activity_registration_success.*

/**
 * Tells the user the registration is done and leads on to the Login screen.
 */
class RegistrationSuccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_success)

        btn_go_login.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            // Login starts in a new task with the sign-up screens cleared.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
