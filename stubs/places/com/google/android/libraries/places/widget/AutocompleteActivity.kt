// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK, served by
// no registry): only the members the app calls. Place search is a server that can't be had: this
// screen resolves a typed address with the framework's Geocoder and returns RESULT_OK with the Place,
// or RESULT_ERROR with a Status saying why.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.io.IOException
import java.util.Locale

class AutocompleteActivity : Activity() {

    /** The host's geocoder this screen asks. */
    val geocoder by lazy { Geocoder(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = EditText(this).apply { hint = "Search address"; setSingleLine() }
        val search = Button(this).apply { text = "Search" }
        search.setOnClickListener { find(input.text.toString().trim()) }
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(input); addView(search) })
    }

    private fun find(text: String) {
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) = runOnUiThread { answer(text, addresses.firstOrNull()) }
                override fun onError(message: String?) = runOnUiThread { fail(message ?: "Geocoder failed") }
            })
        } else try {
            @Suppress("DEPRECATION")
            answer(text, geocoder.getFromLocationName(text, 1)?.firstOrNull())
        } catch (e: IOException) {
            fail(e.message ?: "Geocoder failed")
        }
    }

    private fun answer(text: String, found: Address?) {
        if (found == null) return fail("No place found for \"$text\"")
        setResult(RESULT_OK, Intent()
            .putExtra(Autocomplete.EXTRA_ID, String.format(Locale.US, "geo:%.6f,%.6f", found.latitude, found.longitude))
            .putExtra(Autocomplete.EXTRA_NAME, found.featureName ?: text)
            .putExtra(Autocomplete.EXTRA_ADDRESS, found.getAddressLine(0) ?: text)
            .putExtra(Autocomplete.EXTRA_LAT, found.latitude).putExtra(Autocomplete.EXTRA_LNG, found.longitude))
        finish()
    }

    private fun fail(message: String) {
        setResult(RESULT_ERROR, Intent().putExtra(Autocomplete.EXTRA_STATUS, Status(CommonStatusCodes.ERROR, message)))
        finish()
    }

    companion object {
        const val RESULT_ERROR = 2
    }
}
