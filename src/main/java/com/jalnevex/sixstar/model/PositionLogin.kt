/*
 * Has the same three fields as PositionFB, but as a separate class its instances never equal a
 * PositionFB.
 */
package com.jalnevex.sixstar.model

data class PositionLogin(
    val id: Int,
    val name: String,
    val status: Int
)
