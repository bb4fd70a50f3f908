package com.jalnevex.sixstar.interfaces

/** Told the answer ("Yes" or "No") chosen in CommomDialogOpen.showSitePointDialogWithListener. */
interface OnSitePointClickListener {
    fun onSelectedPointOk(selected: String)
}
