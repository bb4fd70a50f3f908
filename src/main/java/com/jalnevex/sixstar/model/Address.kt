package com.jalnevex.sixstar.model

/**
 * lat and lng are Strings and need parsing before use as coordinates.
 */
data class Address(
    val lat: String,
    val lng: String
)
