// Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode (Places SDK,
// served by no registry): only the members the app calls.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { FULLSCREEN }
