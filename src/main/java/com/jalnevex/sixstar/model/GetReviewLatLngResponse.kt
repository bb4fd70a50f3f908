/*
 * Groups a DataReviewLatLng payload with a message string and an integer status; data class
 * equality compares all three.
 */
package com.jalnevex.sixstar.model

data class GetReviewLatLngResponse(
    val data: DataReviewLatLng,
    val msg: String,
    val status: Int
)
