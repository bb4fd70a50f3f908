package com.jalnevex.sixstar.model

/**
 * name, email and phone come from the stored user and are null when nothing is stored.
 */
class ContactUsRequest {
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var title: String = ""
    var description: String = ""
}
