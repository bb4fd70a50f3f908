package com.jalnevex.sixstar.model

/**
 * Only the email is sent; the OTP goes to the phone registered with it.
 */
class ForgotOtpRequest {
    var email: String = ""
}
