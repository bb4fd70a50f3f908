/*
 * Carries a DataPRO payload together with a message and an integer status.
 */
package com.jalnevex.sixstar.model

data class UpdateProfileResponse(
    val `data`: DataPRO,
    val msg: String,
    val status: Int
)
