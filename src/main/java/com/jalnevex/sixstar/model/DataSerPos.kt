package com.jalnevex.sixstar.model

/**
 * Each service carries its own positions.
 */
data class DataSerPos(
    val services: ArrayList<Service>
)
