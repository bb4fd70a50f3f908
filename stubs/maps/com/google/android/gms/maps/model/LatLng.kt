// Stand-in for com.google.android.gms.maps.model.LatLng and LatLngBounds: the map renderer (Google
// Play services) can't run here. Only the members the app calls.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        /** Throws IllegalStateException when no point was included. */
        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
        }
    }
}
