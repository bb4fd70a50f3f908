/*
 * Holds a service's id, name and integer status as three plain values.
 */
package com.jalnevex.sixstar.model

data class ServiceLogin(
    val id: Int,
    val name: String,
    val status: Int
)
