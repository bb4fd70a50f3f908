package com.jalnevex.sixstar.model

/**
 * The questions a reviewer picks reasons from.
 */
data class DataReviewQ(
    val review_questions: List<ReviewQuestion>
)
