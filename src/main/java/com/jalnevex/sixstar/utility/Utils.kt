/*
 * Stateless helpers for random values, loading indicators, simple alerts, a network check and
 * hiding the soft keyboard. Each show method returns its dialog so the caller can dismiss it
 * later.
 */
package com.jalnevex.sixstar.utility

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.kaopiz.kprogresshud.KProgressHUD
import com.jalnevex.sixstar.appdata.AppController

import java.util.Random

object Utils {

    //return a random boolean
    fun getRandomBoolean(): Boolean {
        val r = Random()
        return r.nextBoolean()
    }

    //return a random number between range
    fun generateRandom(min: Int, max: Int) : Int {
        val r = Random()
        // Both ends are inclusive: min 3 and max 5 give nextInt(3), which is 0 to 2, and adding 3
        // gives 3 to 5. When max is below min the bound is not positive, and nextInt throws.
        return r.nextInt(max - min+ 1) + min
    }

    fun showLoader(context: Context) : KProgressHUD {
        val hud: KProgressHUD = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        hud.show()
        return hud
    }

    fun dismissLoader(hud: KProgressHUD)  = hud.dismiss()

    fun showAlertDialog(context: Context, message: String): Dialog {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton("OK") { dialog, _ -> dialog.dismiss()  }
        val dialog = alertDialog.create()
        dialog.show()
        return dialog
    }

    fun isInternetON(): Boolean{
        // Uses the application context, so it needs no Activity; with no active network it returns
        // false.
        val connectivityManager = AppController.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun showNetworkDialog(context: Context): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        // Back presses can't close this dialog, so the caller must dismiss the one returned.
        progressDialog.setCancelable(false)
        progressDialog.setMessage("Loading, please wait..")
        progressDialog.show()
        return progressDialog
    }


    fun hideKeyBoard(rootLayout: View?, context: Context){
        // A null view does nothing; otherwise the keyboard is hidden for that view's window.
        if(rootLayout != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            imm.hideSoftInputFromWindow(rootLayout.windowToken, 0)
        }
    }

}
