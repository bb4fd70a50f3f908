package com.jalnevex.sixstar.model

/**
 * data is read only when status is 1; a refusal carries just msg and status.
 */
data class CheckFbExistResponse(
    val `data`: DataFB,
    val msg: String,
    val status: Int
)
