package com.jalnevex.sixstar.model

/**
 * old_password must match the stored one for password to replace it.
 */
class ChangePasswordRequest {
    var email: String = ""
    var old_password: String = ""
    var password: String = ""
}
