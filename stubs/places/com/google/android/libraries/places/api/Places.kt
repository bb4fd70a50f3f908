// Stand-in for com.google.android.libraries.places.api.Places (Places SDK, served by no registry):
// only the members the app calls. The key only marks the SDK as initialized.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {

    private var apiKey: String? = null

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }

    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        check(apiKey != null) { "Places must be initialized first." }
        return PlacesClient()
    }
}
