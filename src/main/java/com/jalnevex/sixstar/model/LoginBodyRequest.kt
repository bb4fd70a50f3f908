package com.jalnevex.sixstar.model

/**
 * Filled field by field after construction; every field starts as an empty string.
 */
class LoginBodyRequest {
    var email: String = ""
    var password: String = ""
    var device_type: String = ""
    var device_token: String = ""
}
