// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Places SDK, served by no
// registry): the type Places.createClient returns; the app calls none of its members.
package com.google.android.libraries.places.api.net

class PlacesClient internal constructor()
