package com.jalnevex.sixstar.model

/**
 * The user id is sent as text.
 */
class UserProfileRequest {
    var user_id: String = ""
}
