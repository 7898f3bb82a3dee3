/*
 * Holds a loading flag and a list of per-request Boolean LiveData; the flag starts without a
 * value.
 */
package com.alvevel.spelling.recite.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class RequestStateViewModel : ViewModel() {
    private var loadingState = MutableLiveData<Boolean>()
    private val requestStates = ArrayList<MutableLiveData<Boolean>>()

}
