/*
 * Asks the logoff check endpoint whether the account can be logged off and publishes the parsed
 * LogoffModel through logoffLiveData, which getLogoffState returns.
 */
package com.alvevel.spelling.setting.account

import android.arch.lifecycle.MutableLiveData
import com.alvevel.spelling.gsonparsemodel.LogoffModel
import com.alvevel.spelling.network.request.NetworkRequester
import com.alvevel.spelling.network.request.RequestBuilder
import com.alvevel.spelling.network.request.ResponseData
import com.alvevel.spelling.network.request.ResponseListener
import com.google.gson.Gson

class LogoffCheckViewModel {
    val logoffLiveData = MutableLiveData<LogoffModel>()

    fun getLogoffState(): MutableLiveData<LogoffModel> = logoffLiveData

    fun requestLogoffCheck() {
        RequestBuilder<ResponseData>()
            .setSuffix("/baseapi/base/account/logoff/check")
            .setCode(0)
            .setParams(null)
            .setListener(object : ResponseListener<ResponseData> {
                override fun onResponse(responseData: ResponseData) {
                    // A failed response first publishes null; if ent is still present, the parsed
                    // model is published right after and replaces that null. A successful response
                    // with no ent publishes nothing.
                    if (!responseData.isSuccess) {
                        logoffLiveData.value = null
                    }
                    val entObj = responseData.ent
                    if (null != entObj) {
                        logoffLiveData.value = Gson().fromJson(entObj.toString(), LogoffModel::class.java)
                    }
                }
            })
            .setRequester(NetworkRequester())
            .build()
            .send()
    }

}
