package com.jalnevex.sixstar.model

/**
 * The centre of the area whose reviews are asked for.
 */
class GetReviewRequest {
    var lat: Double = 0.0
    var lng: Double = 0.0
}
