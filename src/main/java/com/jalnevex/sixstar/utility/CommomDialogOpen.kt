/*
 * Static helpers, callable from Java through @JvmStatic, that open either a yes/no dialog inflated
 * from a layout or a titled OK/CANCEL alert, and report the choice to the caller's listener. Both
 * cast the context to Activity, so any other Context throws a ClassCastException. Both return
 * without showing anything while that activity is finishing.
 */
package com.jalnevex.sixstar.utility

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.interfaces.OnDialogActionListener
import com.jalnevex.sixstar.interfaces.OnSitePointClickListener

class CommomDialogOpen {
    companion object {

        @JvmStatic fun showSitePointDialogWithListener(context: Context, onSitePointClickListener: OnSitePointClickListener) {
            //Show the dialog only while the activity is not finishing
            if ((context as Activity).isFinishing) return
            val dialogBuilder = AlertDialog.Builder(context)
            val inflater = context.layoutInflater
            val dialogView = inflater.inflate(R.layout.layout_onsite_dialog, null)
            dialogBuilder.setView(dialogView)
            val mAlertDialog = dialogBuilder.create()
            // Each button passes its answer as the string "Yes" or "No" before closing. A tap
            // outside the dialog closes it with no callback.
            dialogView.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener {
                onSitePointClickListener.onSelectedPointOk("Yes")
                mAlertDialog.dismiss()
            }

            dialogView.findViewById<AppCompatTextView>(R.id.tv_no).setOnClickListener {
                onSitePointClickListener.onSelectedPointOk("No")
                mAlertDialog.dismiss()
            }

            mAlertDialog.show()
            mAlertDialog.setCanceledOnTouchOutside(true)
        }

        @JvmStatic fun showSimpleAlertWithListener(context: Context, title:String, message: String, onDialogActionListener: OnDialogActionListener?) {
            //Show the dialog only while the activity is not finishing
            if ((context as Activity).isFinishing) return
            val alertDialog = android.app.AlertDialog.Builder(context).create()
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)

            // The listener is optional: when it is null, OK only dismisses, just like CANCEL,
            // which never calls back.
            alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "OK",
                    DialogInterface.OnClickListener { dialog, which ->
                        onDialogActionListener?.onSelectOk()
                        alertDialog.dismiss()
                    })

            alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                    DialogInterface.OnClickListener { dialog, which -> alertDialog.dismiss() })
            alertDialog.show()
            // Buttons exist only after show(), so the text color is set here rather than on the
            // builder.
            alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(context.resources.getColor(R.color.colorBlack))

        }
    }
}
