// Stand-in for com.google.android.libraries.places.widget.Autocomplete (Places SDK, served by no
// registry): only the members the app calls. Starts AutocompleteActivity and reads back its result.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    internal const val EXTRA_ID = "places.id"
    internal const val EXTRA_NAME = "places.name"
    internal const val EXTRA_ADDRESS = "places.address"
    internal const val EXTRA_LAT = "places.lat"
    internal const val EXTRA_LNG = "places.lng"
    internal const val EXTRA_STATUS = "places.status"

    /** The stand-in always returns all four fields, geocoding addresses full screen. */
    class IntentBuilder(mode: AutocompleteActivityMode, fields: List<Place.Field>) {
        fun setTypeFilter(filter: TypeFilter?): IntentBuilder = this
        fun build(context: Context): Intent = Intent(context, AutocompleteActivity::class.java)
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place = Place(intent.getStringExtra(EXTRA_ID),
        intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS),
        LatLng(intent.getDoubleExtra(EXTRA_LAT, 0.0), intent.getDoubleExtra(EXTRA_LNG, 0.0)))

    @JvmStatic
    fun getStatusFromIntent(intent: Intent): Status = intent.getParcelableExtra(EXTRA_STATUS)!!
}
