/*
 * Calls the logoff endpoint and publishes its outcome through logoffResult, which
 * getLogoffResultState returns: the ent's "pass" flag, or null when the request fails.
 */
package com.alvevel.spelling.setting.account

import android.arch.lifecycle.MutableLiveData
import com.alvevel.spelling.network.request.NetworkRequester
import com.alvevel.spelling.network.request.RequestBuilder
import com.alvevel.spelling.network.request.ResponseData
import com.alvevel.spelling.network.request.ResponseListener

class LogoffViewModel {
    val logoffResult = MutableLiveData<Boolean>()

    fun getLogoffResultState(): MutableLiveData<Boolean> = logoffResult

    fun requestLogoff() {
        RequestBuilder<ResponseData>()
                .setSuffix("/baseapi/base/account/logoff")
                .setCode(0)
                .setParams(null)
                .setListener(object : ResponseListener<ResponseData> {
                    override fun onResponse(responseData: ResponseData) {
                        // A failure publishes null, but a present ent then overwrites it with its
                        // flag.
                        if (!responseData.isSuccess) {
                            logoffResult.value = null
                        }
                        val entObj = responseData.ent
                        if (null != entObj) {
                            // A missing "pass" key reads as false.
                            logoffResult.value = entObj.optBoolean("pass", false)
                        }
                    }
                })
                .setRequester(NetworkRequester())
                .build()
                .send()
    }

}
