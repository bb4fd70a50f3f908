/*
 * Groups child reviews under one service, with its rating and a mutable selection flag.
 */
package com.jalnevex.sixstar.model

data class ServiceParent(
    var isParentSelect: Boolean = false,
    val review: List<ReviewChild>,
    val rating: Double,
    val service_id: Int,
    val service_name: String
)
