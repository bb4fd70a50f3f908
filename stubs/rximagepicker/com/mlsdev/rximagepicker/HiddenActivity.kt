// Stand-in for com.mlsdev.rximagepicker.HiddenActivity (RxImagePicker, served by no registry): an
// invisible activity that asks the camera or the gallery for a picture, hands its Uri to
// RxImagePicker's subject, completes it and finishes.
package com.mlsdev.rximagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

class HiddenActivity : Activity() {

    private val camera get() = intent.getStringExtra(EXTRA_SOURCE) == Sources.CAMERA.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) startActivityForResult(
            if (camera) Intent(MediaStore.ACTION_IMAGE_CAPTURE) else Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val subject = RxImagePicker.pending
        RxImagePicker.pending = null
        if (resultCode == RESULT_OK && data != null) {
            // The camera returns only a thumbnail Bitmap: it is written to the cache to get a Uri.
            val uri = if (!camera) data.data else (data.extras?.get("data") as? Bitmap)?.let { bitmap ->
                val file = File(cacheDir, "rximagepicker_${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                Uri.fromFile(file)
            }
            if (uri != null) subject?.onNext(uri)
        }
        subject?.onComplete()
        finish()
    }

    companion object {
        const val EXTRA_SOURCE = "com.mlsdev.rximagepicker.source"
    }
}
