/*
 * Pairs an address and its review with industry, question and service text.
 */
package com.jalnevex.sixstar.model

data class ReviewLatLng(
    val address: Address,
    val get_review: GetReview,
    val industry: String,
    val reviewQuestion: String,
    val service: String
)
