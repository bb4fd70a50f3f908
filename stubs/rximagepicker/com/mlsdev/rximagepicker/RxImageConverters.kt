// Stand-in for com.mlsdev.rximagepicker.RxImageConverters (served by no registry): only the members
// the app calls. Decodes a picked image through the ContentResolver, on the subscribing thread.
package com.mlsdev.rximagepicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.reactivex.Observable
import java.io.FileNotFoundException

object RxImageConverters {

    @JvmStatic
    fun uriToBitmap(context: Context?, uri: Uri): Observable<Bitmap> = Observable.fromCallable {
        val stream = context!!.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        stream.use { BitmapFactory.decodeStream(it) } ?: throw IllegalArgumentException("Not an image: $uri")
    }
}
