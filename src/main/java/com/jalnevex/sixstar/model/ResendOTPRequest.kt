package com.jalnevex.sixstar.model

/**
 * Resend finds the user by email, not by phone.
 */
class ResendOTPRequest {
    var email: String = ""
}
