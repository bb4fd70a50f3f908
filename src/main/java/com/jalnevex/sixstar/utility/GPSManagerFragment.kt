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
import androidx.lifecycle.Lifecycle
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng

/**
 * Base of the fragments that follow the device location. While resumed, it takes fixes from the
 * framework's LocationManager (GPS, else network): the first one goes to onGpsReady, then each one
 * to onLocationChanged. A refused permission or no enabled provider calls onGpsPermissionDisabled.
 */
abstract class GPSManagerFragment : Fragment() {

    private val REQUEST_LOCATION_PERMISSION = 101
    private var locationManager: LocationManager? = null
    private var hasFix = false
    private var permissionAsked = false

    abstract fun onGpsReady(currentLatLng: LatLng?)
    abstract fun onLocationChanged(newLocation: LatLng?)
    abstract fun onGpsPermissionDisabled()

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = report(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("framework callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun onResume() {
        super.onResume()
        if (hasPermission()) {
            startLocationUpdates()
        } else if (!permissionAsked) {
            // Asked once per screen, so a refusal is not asked again on every resume.
            permissionAsked = true
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION)
        }
    }

    override fun onPause() {
        locationManager?.removeUpdates(listener)
        locationManager = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        if (!grantResults.contains(PackageManager.PERMISSION_GRANTED)) onGpsPermissionDisabled()
        else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startLocationUpdates()
    }

    private fun hasPermission() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val manager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            onGpsPermissionDisabled()
            return
        }
        locationManager = manager
        manager.requestLocationUpdates(provider, 10000L, 10f, listener)
        manager.getLastKnownLocation(provider)?.let { report(it) }
    }

    private fun report(location: Location) {
        val latLng = LatLng(location.latitude, location.longitude)
        if (!hasFix) {
            hasFix = true
            onGpsReady(latLng)
        }
        onLocationChanged(latLng)
    }
}
