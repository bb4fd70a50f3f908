// Stand-in for KProgressHUD (com.kaopiz:kprogresshud, served by no registry): only the members the
// app calls (Utils.showLoader / dismissLoader). A non-cancelable dialog holding a spinning ProgressBar.
package com.kaopiz.kprogresshud

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ProgressBar

class KProgressHUD private constructor(private val context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    private var dialog: Dialog? = null

    fun setStyle(style: Style): KProgressHUD = this

    fun show(): KProgressHUD {
        val d = dialog ?: Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(ProgressBar(context).apply { isIndeterminate = true })
            setCancelable(false)
        }
        dialog = d
        if (!d.isShowing) d.show()
        return this
    }

    /** A no-op when the spinner is not showing or its activity is already destroyed. */
    fun dismiss() {
        val d = dialog ?: return
        if (d.isShowing && (context as? Activity)?.isDestroyed != true) d.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
