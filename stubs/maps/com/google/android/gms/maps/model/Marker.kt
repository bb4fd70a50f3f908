// Stand-in for com.google.android.gms.maps.model.Marker, MarkerOptions and BitmapDescriptor(Factory):
// the map renderer (Google Play services) can't run here. Only the members the app calls.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, val title: String) {

    /** Whatever the app keeps with the marker; the map itself never reads it. */
    var tag: Any? = null

    fun showInfoWindow() = map.showInfoWindow(this)
}

class MarkerOptions {
    internal var icon: BitmapDescriptor? = null
    internal var title: String? = null

    fun icon(icon: BitmapDescriptor): MarkerOptions = apply { this.icon = icon }

    /** The placeholder map has no projection: a marker's place is its turn in the row. */
    fun position(position: LatLng): MarkerOptions = this

    fun title(title: String): MarkerOptions = apply { this.title = title }
}

class BitmapDescriptor internal constructor(internal val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
