/*
 * Wraps review-question data together with a message string and integer status.
 */
package com.jalnevex.sixstar.model

data class ReviewQuestionsResponse(
    val data: DataReviewQ,
    val msg: String,
    val status: Int
)
