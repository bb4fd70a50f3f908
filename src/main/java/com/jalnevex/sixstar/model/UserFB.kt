/*
 * Holds one user record, nesting PositionFB and ServiceFB objects next to their numeric ids and
 * status fields; every property is declared non-null.
 */
package com.jalnevex.sixstar.model

data class UserFB(
    val created_at: String,
    val device_token: String,
    val device_type: String,
    val email: String,
    val email_verified_at: Any,
    val fbId: String,
    val gId: String,
    val id: Int,
    val name: String,
    val otp: Int,
    val otp_time: String,
    val phone: String,
    val position: PositionFB,
    val position_type_id: Int,
    val position_type_status: Int,
    val profile_pic: String,
    val reg_from: String,
    val service: ServiceFB,
    val service_id: Int,
    val service_status: Int,
    val status: String,
    val updated_at: String,
    val username: String,
    val zip: String
)
