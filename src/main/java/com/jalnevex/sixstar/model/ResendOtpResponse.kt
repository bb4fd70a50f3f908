/*
 * Holds an integer otp alongside a message string and an integer status, with the otp stored as a
 * plain Int.
 */
package com.jalnevex.sixstar.model

data class ResendOtpResponse(
    val msg: String,
    val otp: Int,
    val status: Int
)
