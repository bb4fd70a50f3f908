/*
 * Holds a response that carries a DataSerPos payload, a message and an integer status.
 */
package com.jalnevex.sixstar.model

data class ServicePositionsResponse(
    val `data`: DataSerPos,
    val msg: String,
    val status: Int
)
