/*
 * Serializable service record whose mutable position list must hold serializable elements to
 * serialize.
 */
package com.jalnevex.sixstar.model

import java.io.Serializable

data class Service(
    val id: Int,
    var position: ArrayList<PositionSer>,
    val service_name: String,
    val status: Int
) : Serializable
