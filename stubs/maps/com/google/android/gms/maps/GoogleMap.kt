// Stand-in for com.google.android.gms.maps.GoogleMap and its helpers: the map renderer (Google Play
// services) can't run here. Only the members the app calls. Each added marker shows as its icon in a
// row on the map's placeholder view; a tap on it, or showInfoWindow, shows that marker's info window
// (one at a time), and a tap on the info window calls the OnInfoWindowClickListener.
package com.google.android.gms.maps

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val area: FrameLayout) {

    private val markerRow = LinearLayout(area.context).also { area.addView(it) }
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var infoWindowClickListener: OnInfoWindowClickListener? = null
    private var shownInfoWindow: View? = null

    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false
    var isTrafficEnabled = false
    var isIndoorEnabled = false
    var isBuildingsEnabled = false
    val uiSettings = UiSettings()

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.title.orEmpty())
        markerRow.addView(ImageView(area.context).apply {
            options.icon?.let { setImageResource(it.resourceId) }
            setOnClickListener { marker.showInfoWindow() }
        })
        return marker
    }

    /** The placeholder has no projection: its markers stand in a row, so there is no camera to move. */
    fun animateCamera(update: CameraUpdate) {}

    internal fun showInfoWindow(marker: Marker) {
        shownInfoWindow?.let { area.removeView(it) }
        // Contents (the adapter's, else the title) get the default window's plain white frame.
        val window = infoWindowAdapter?.getInfoWindow(marker)
            ?: (infoWindowAdapter?.getInfoContents(marker) ?: TextView(area.context).apply { text = marker.title })
                .apply { setBackgroundColor(Color.WHITE); setPadding(24, 16, 24, 16) }
        window.setOnClickListener { infoWindowClickListener?.onInfoWindowClick(marker) }
        area.addView(window, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        shownInfoWindow = window
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class UiSettings {
    var isZoomControlsEnabled = false
}

class CameraUpdate internal constructor(val bounds: LatLngBounds)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate(bounds)
}
