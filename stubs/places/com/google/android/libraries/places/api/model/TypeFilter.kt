// Stand-in for com.google.android.libraries.places.api.model.TypeFilter (Places SDK, served by no
// registry): only the members the app calls.
package com.google.android.libraries.places.api.model

enum class TypeFilter { ADDRESS }
