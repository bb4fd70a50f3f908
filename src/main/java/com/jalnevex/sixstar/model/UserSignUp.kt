/*
 * Holds one user's account record as read-only values; as a data class it gets value-based equals,
 * hashCode, toString and copy over all eighteen properties.
 */
package com.jalnevex.sixstar.model

data class UserSignUp(
    val created_at: String,
    val device_token: Int,
    val device_type: String,
    val email: String,
    val fbId: String,
    val gId: String,
    val id: Int,
    val name: String,
    val otp: Int,
    val phone: String,
    val position_type_id: String,
    val profile_pic: String,
    val reg_from: String,
    val service_id: String,
    val updated_at: String,
    val username: String,
    val status: String,
    val zip: String
)
