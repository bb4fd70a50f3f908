// Stand-in for com.google.android.gms.maps.SupportMapFragment: the map renderer (Google Play
// services) can't run here. Only the members the app calls. Its view is a plain placeholder area
// that GoogleMap shows markers and info windows on; no tiles, no projection.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).also {
            it.setBackgroundColor(0xFFE8E4D8.toInt())
            map = GoogleMap(it)
            answer()
        }

    override fun onDestroyView() {
        map = null
        super.onDestroyView()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting += callback
        answer()
    }

    /** Hands the waiting callbacks this fragment's map later on the main thread, once its view exists. */
    private fun answer() {
        if (map == null || waiting.isEmpty()) return
        Handler(Looper.getMainLooper()).post {
            val ready = map ?: return@post
            val callbacks = waiting.toList()
            waiting.clear()
            callbacks.forEach { it.onMapReady(ready) }
        }
    }
}
