package com.jalnevex.sixstar.model

/**
 * The otp is sent as text, exactly as typed after trimming.
 */
class VerifyOTPRequest {
    var phone: String = ""
    var otp: String = ""
}
