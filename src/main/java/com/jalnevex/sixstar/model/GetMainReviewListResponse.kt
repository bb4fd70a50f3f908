package com.jalnevex.sixstar.model

/**
 * data is read only when status is 1.
 */
data class GetMainReviewListResponse(
    val `data`: DataServiceReview,
    val msg: String,
    val status: Int
)
