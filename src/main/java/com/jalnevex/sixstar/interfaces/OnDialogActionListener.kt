package com.jalnevex.sixstar.interfaces

/** Told when the user presses OK in CommomDialogOpen.showSimpleAlertWithListener. */
interface OnDialogActionListener {
    fun onSelectOk()
}
