// Stand-in for com.mlsdev.rximagepicker.RxImagePicker (served by no registry): only the members the
// app calls. requestImage starts HiddenActivity, which emits the picked image's Uri on the subject
// held here and completes it; a cancelled pick completes with no item.
package com.mlsdev.rximagepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxImagePicker private constructor(private val context: Context) {

    fun requestImage(source: Sources): Observable<Uri> {
        val subject = PublishSubject.create<Uri>()
        pending = subject
        val intent = Intent(context, HiddenActivity::class.java).putExtra(HiddenActivity.EXTRA_SOURCE, source.name)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return subject
    }

    companion object {
        internal var pending: PublishSubject<Uri>? = null

        @JvmStatic
        fun with(context: Context?): RxImagePicker = RxImagePicker(context!!)
    }
}
