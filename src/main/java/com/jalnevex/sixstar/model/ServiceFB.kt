/*
 * Holds a service's numeric id, display name and integer status.
 */
package com.jalnevex.sixstar.model

data class ServiceFB(
    val id: Int,
    val name: String,
    val status: Int
)
