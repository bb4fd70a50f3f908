/*
 * Exposes the fixed string "This is profile " as read-only LiveData; nothing in this class changes
 * it afterwards.
 */
package com.jalnevex.sixstar.uiPage.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ProfileViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is profile "
    }
    val text: LiveData<String> = _text
}
