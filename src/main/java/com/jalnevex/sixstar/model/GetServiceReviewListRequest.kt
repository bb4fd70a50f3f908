package com.jalnevex.sixstar.model

/**
 * A service_id of 0 asks for every service.
 */
class GetServiceReviewListRequest {
    var lat: Double = 0.0
    var lng: Double = 0.0
    var service_id: Int = 0
}
