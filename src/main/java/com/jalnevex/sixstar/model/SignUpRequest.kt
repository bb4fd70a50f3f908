package com.jalnevex.sixstar.model

/**
 * Filled field by field; ids are sent as text and every field starts as an empty string.
 */
class SignUpRequest {
    var name: String = ""
    var email: String = ""
    var password: String = ""
    var phone: String = ""
    var zip: String = ""
    var service_id: String = ""
    var position_type_id: String = ""
    var fbId: String = ""
    var device_type: String = ""
    var device_token: String = ""
}
