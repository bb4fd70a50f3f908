package com.jalnevex.sixstar.model

/**
 * Asks whether an account is linked to the given Facebook id.
 */
class FbCheckRequest {
    var fbId: String = ""
}
