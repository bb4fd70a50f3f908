package com.jalnevex.sixstar.model

/**
 * An ArrayList, because the list screen keeps and changes it in place.
 */
data class DataServiceReview(
    val services: ArrayList<ServiceParent>
)
