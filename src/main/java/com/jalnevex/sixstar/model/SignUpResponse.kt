/*
 * Pairs a message and an integer status with a UserSignUp record.
 */
package com.jalnevex.sixstar.model

data class SignUpResponse(
    val msg: String,
    val status: Int,
    val user: UserSignUp
)
