package com.jalnevex.sixstar.utility

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import com.google.android.gms.maps.model.LatLng

/**
 * Base of the activities that follow the device location: the first fix goes to onGpsReady, then
 * each one to onLocationChanged; a refused permission or location off calls onGpsPermissionDisabled.
 */
abstract class GPSManagerActivity : AppCompatActivity() {

    abstract fun onGpsReady(currentLatLng: LatLng?)
    abstract fun onLocationChanged(newLocation: LatLng?)
    abstract fun onGpsPermissionDisabled()

    private val follower = GpsFollower(::onGpsReady, ::onLocationChanged, ::onGpsPermissionDisabled)

    override fun onResume() {
        super.onResume()
        follower.resume(this) { permissions, code -> ActivityCompat.requestPermissions(this, permissions, code) }
    }

    override fun onPause() {
        follower.pause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        follower.permissionResult(this, requestCode, grantResults, lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
}
