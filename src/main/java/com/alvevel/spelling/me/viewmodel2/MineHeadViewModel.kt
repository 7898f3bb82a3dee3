/*
 * Fetches the current user's profile-header info and publishes it as a MineHeadModel through
 * headLiveData, which headState returns as is. A failed response, or one without ent, publishes
 * null.
 */
package com.alvevel.spelling.me.viewmodel2

import android.arch.lifecycle.MutableLiveData
import com.alvevel.spelling.gsonparsemodel.MineHeadModel
import com.alvevel.spelling.network.request.NetworkRequester
import com.alvevel.spelling.network.request.RequestBuilder
import com.alvevel.spelling.network.request.ResponseData
import com.alvevel.spelling.network.request.ResponseListener
import com.google.gson.Gson
import org.json.JSONObject

class MineHeadViewModel {
    var courseId: Long? = null

    val headLiveData = MutableLiveData<MineHeadModel>()
    val headState: MutableLiveData<MineHeadModel>
        get() = headLiveData

    fun loadHeadInfo() {
        RequestBuilder<ResponseData>()
                .setSuffix("/wechat/wechatcourse/user/self/info")
                .setParams(if (courseId == null) null else JSONObject().put("courseid", this@MineHeadViewModel.courseId!!))
                .setListener(object : ResponseListener<ResponseData> {
                    override fun onResponse(t: ResponseData) {
                        if (t.isSuccess && t.ent != null) {
                            // ent is turned back into a string and parsed into a MineHeadModel by
                            // a new Gson instance.
                            val headModel = Gson().fromJson<MineHeadModel>(t.ent.toString(), MineHeadModel::class.java)
                            headLiveData.value = headModel
                        } else {
                            headLiveData.value = null
                        }

                    }
                })
                .setRequester(NetworkRequester())
                .build()
                .send()
    }
}
