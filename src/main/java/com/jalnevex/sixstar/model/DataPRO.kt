package com.jalnevex.sixstar.model

/**
 * Holds the user as saved by a profile update.
 */
data class DataPRO(
    val user: UserPRO
)
