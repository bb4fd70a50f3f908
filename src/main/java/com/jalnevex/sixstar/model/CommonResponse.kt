package com.jalnevex.sixstar.model

/**
 * The reply of calls that carry only an outcome: status 1 on success, msg saying what happened.
 */
data class CommonResponse(
    val msg: String,
    val status: Int
)
