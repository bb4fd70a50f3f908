/*
 * Immutable review record that holds numeric ids, a Double rating, lat and lng kept as strings,
 * and several further string fields.
 */
package com.jalnevex.sixstar.model

data class GetReview(
    val address_id: Int,
    val id: Int,
    val industryId: Int,
    val lat: String,
    val lng: String,
    val onSitePOintOfContact: String,
    val preferWorkAgain: String,
    val rating: Double,
    val recommened: String,
    val reviewQuestion_id: Int,
    val serviceId: Int,
    val userId: Int
)
