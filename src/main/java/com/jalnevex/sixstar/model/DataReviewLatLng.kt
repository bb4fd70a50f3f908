package com.jalnevex.sixstar.model

/**
 * The reviews found around the asked location, one map marker each.
 */
data class DataReviewLatLng(
    val review: List<ReviewLatLng>
)
