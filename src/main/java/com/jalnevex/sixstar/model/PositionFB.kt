/*
 * Immutable value with an id, a name and an integer status; data class equality and copy cover all
 * three.
 */
package com.jalnevex.sixstar.model

data class PositionFB(
    val id: Int,
    val name: String,
    val status: Int
)
