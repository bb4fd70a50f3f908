package com.jalnevex.sixstar.uiPage

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import com.jalnevex.sixstar.R

/**
 * Shows the app's help text, opened from the Profile tab; the back button returns there.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        findViewById<AppCompatImageView>(R.id.iv_back_button).setOnClickListener {
            onBackPressed()
        }
    }
}
