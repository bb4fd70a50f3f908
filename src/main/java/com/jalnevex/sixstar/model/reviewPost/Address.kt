package com.jalnevex.sixstar.model.reviewPost

/**
 * The reviewed place; customAddress stays empty unless the reviewer adds one.
 */
class Address {
    var lat: Double = 0.0
    var lng: Double = 0.0
    var formattedAddress: String = ""
    var customAddress: String = ""
}
