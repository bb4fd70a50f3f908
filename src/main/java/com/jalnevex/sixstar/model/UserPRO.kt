/*
 * Flat immutable record of one user's account, device, OTP and status fields, referring to
 * position and service only by integer id, each with its own status code.
 */
package com.jalnevex.sixstar.model

/**
 * email_verified_at and otp_time are non-null Any, so callers must cast them before use.
 */
data class UserPRO(
    val device_token: String,
    val device_type: String,
    val email: String,
    val email_verified_at: Any,
    val fbId: String,
    val gId: String,
    val id: Int,
    val name: String,
    val otp: Int,
    val otp_time: Any,
    val phone: String,
    val position_type_id: Int,
    val position_type_status: Int,
    val profile_pic: String,
    val reg_from: String,
    val service_id: Int,
    val service_status: Int,
    val status: String,
    val username: String,
    val zip: String
)
