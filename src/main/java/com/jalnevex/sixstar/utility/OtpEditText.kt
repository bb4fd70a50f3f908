package com.jalnevex.sixstar.utility

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The edit text that takes the 4-digit OTP; its length and input type are set in the layout.
 */
class OtpEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
