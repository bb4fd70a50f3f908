/*
 * Record of an id, position_name, service_id and status that implements java.io.Serializable, so
 * Java serialization can write it out.
 */
package com.jalnevex.sixstar.model

import java.io.Serializable

data class PositionSer(
    val id: Int,
    val position_name: String,
    val service_id: Int,
    val status: Int
) : Serializable
