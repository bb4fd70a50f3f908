/*
 * Groups a UserLogin value with a message string and an integer status; data class equality
 * compares all three.
 */
package com.jalnevex.sixstar.model

data class LogInResponse(
    val msg: String,
    val status: Int,
    val user: UserLogin
)
