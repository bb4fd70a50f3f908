package com.jalnevex.sixstar.utility

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng

/**
 * Follows the device location for GPSManagerFragment and GPSManagerActivity. While resumed, it takes
 * fixes from the framework's LocationManager (GPS, else network): the first one goes to ready, then
 * each one to changed. A refused permission or no enabled provider calls disabled.
 */
internal class GpsFollower(
    private val ready: (LatLng?) -> Unit,
    private val changed: (LatLng?) -> Unit,
    private val disabled: () -> Unit
) {
    private var locationManager: LocationManager? = null
    private var hasFix = false
    private var permissionAsked = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = report(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("framework callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /** From onResume: follows the location when permitted, else asks through [ask]. */
    fun resume(context: Context, ask: (Array<String>, Int) -> Unit) {
        if (PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            start(context)
        } else if (!permissionAsked) {
            // Asked once per screen, so a refusal is not asked again on every resume.
            permissionAsked = true
            ask(PERMISSIONS, REQUEST_LOCATION_PERMISSION)
        }
    }

    fun pause() {
        locationManager?.removeUpdates(listener)
        locationManager = null
    }

    fun permissionResult(context: Context, requestCode: Int, grantResults: IntArray, resumed: Boolean) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        if (!grantResults.contains(PackageManager.PERMISSION_GRANTED)) disabled()
        else if (resumed) start(context)
    }

    @SuppressLint("MissingPermission")
    private fun start(context: Context) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            disabled()
            return
        }
        locationManager = manager
        manager.requestLocationUpdates(provider, 10000L, 10f, listener)
        // Only while there is no fix yet: a resume must not send an old fix again.
        if (!hasFix) manager.getLastKnownLocation(provider)?.let { report(it) }
    }

    private fun report(location: Location) {
        val latLng = LatLng(location.latitude, location.longitude)
        if (!hasFix) {
            hasFix = true
            ready(latLng)
        }
        changed(latLng)
    }

    companion object {
        private const val REQUEST_LOCATION_PERMISSION = 101
        private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
