// Stand-in for com.mlsdev.rximagepicker.Sources (RxImagePicker, served by no registry): only the
// members the app calls. Where RxImagePicker.requestImage takes the picture from.
package com.mlsdev.rximagepicker

enum class Sources { CAMERA, GALLERY }
