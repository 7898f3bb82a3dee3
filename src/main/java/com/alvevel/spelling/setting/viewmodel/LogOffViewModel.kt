/*
 * Forwards the activity's check and logoff requests to two repositories and exposes their result
 * LiveData as is. Each LiveData is fetched on first access, so the activity observes the
 * repositories' own instances.
 */
package com.alvevel.spelling.setting.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.alvevel.spelling.gsonparsemodel.LogoffModel
import com.alvevel.spelling.setting.account.LogoffCheckViewModel
import com.alvevel.spelling.setting.account.LogoffViewModel

class LogOffViewModel(val logoffRepository: LogoffViewModel, val checkRepository: LogoffCheckViewModel) : ViewModel() {

    val logoffLD: MutableLiveData<Boolean> by lazy { logoffRepository.getLogoffResultState() }
    val checkLD: MutableLiveData<LogoffModel> by lazy { checkRepository.getLogoffState() }

    fun requestCheck() {
        checkRepository.requestLogoffCheck()
    }

    fun requestLogoff() {
        logoffRepository.requestLogoff()
    }


}
