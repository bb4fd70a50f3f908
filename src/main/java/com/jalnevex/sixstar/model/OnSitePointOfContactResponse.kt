package com.jalnevex.sixstar.model

/**
 * status and each contact's fields are nullable; only contacts with status 1 and non-empty details
 * are offered.
 */
data class OnSitePointOfContactResponse(
    val `data`: Data,
    val msg: String,
    val status: Int?
) {
    data class Data(
        val onSitePOintOfContact: List<OnSitePOintOfContact>
    )

    data class OnSitePOintOfContact(
        val status: Int?,
        val details: String?
    )
}
