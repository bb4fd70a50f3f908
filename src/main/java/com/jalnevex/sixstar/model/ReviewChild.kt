/*
 * Holds one review's identifiers, rating and answer strings, plus a mutable selection flag that
 * starts false.
 */
package com.jalnevex.sixstar.model

data class ReviewChild(
    var isChildSelect: Boolean = false,
    val address_id: Int,
    val id: Int,
    val industryId: Int,
    val onSitePOintOfContact: String,
    val preferWorkAgain: String,
    val rating: Double,
    val recommened: String,
    val reviewQuestion_id: Int,
    val serviceId: Int,
    val userId: Int
)
