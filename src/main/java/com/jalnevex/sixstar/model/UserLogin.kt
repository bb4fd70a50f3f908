/*
 * Holds one user's identity and contact fields, with position and service as nested objects.
 */
package com.jalnevex.sixstar.model

data class UserLogin(
    val email: String,
    val id: Int,
    val name: String,
    val phone: String,
    val position: PositionLogin,
    val profile_pic: String,
    val service: ServiceLogin,
    val zip: String
)
