package com.jalnevex.sixstar.model

/**
 * Holds the user that a Facebook id is linked to.
 */
data class DataFB(
    val user: UserFB
)
