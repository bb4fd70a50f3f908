package com.jalnevex.sixstar.model.reviewPost

/**
 * reviewQuestionId and serviceId are comma-joined ids with a trailing comma, for example "3,7,".
 */
class ReviewPostRequest {
    var onSitePOintOfContact: String = ""
    var recommened: Boolean = false
    var preferWorkAgain: Boolean = false
    var address: Address = Address()
    var rating: Float = 0F
    var userId: Int = 0
    var reviewQuestionId: String = ""
    var industryId: Int = 0
    var serviceId: String = ""
}
