/*
 * Loads what the course section of the profile page should show, using two chained requests.
 * loadDisplayStatus fetches the display status and URLs and, only on success, calls
 * fetchCourseDetail, which may overwrite the help and refund URLs with values from the course
 * info. The combined pair is published through displayLiveData, which displayState returns as is;
 * a failed first request publishes null instead. courseId is read when each request is built, and
 * a null value leaves courseid out, because JSONObject.put with a null value removes the key.
 */
package com.alvevel.spelling.me.viewmodel2

import android.arch.lifecycle.MutableLiveData
import com.alvevel.spelling.gsonparsemodel.MineDisplayStatus
import com.alvevel.spelling.gsonparsemodel.MineDisplayUrl
import com.alvevel.spelling.network.request.NetworkRequester
import com.alvevel.spelling.network.request.RequestBuilder
import com.alvevel.spelling.network.request.ResponseData
import com.alvevel.spelling.network.request.ResponseListener
import com.google.gson.Gson
import org.json.JSONObject

class MineCourseViewModel {
    var courseId: Long? = null

    val displayLiveData = MutableLiveData<Pair<MineDisplayStatus, MineDisplayUrl>>()
    val displayState: MutableLiveData<Pair<MineDisplayStatus, MineDisplayUrl>>
        get() = displayLiveData

    fun loadDisplayStatus() {
        RequestBuilder<ResponseData>()
                .setSuffix("/wechat/wechatcourse/mine/display/status")
                .setParams(JSONObject().put("courseid", this@MineCourseViewModel.courseId))
                .setListener(object : ResponseListener<ResponseData> {
                    override fun onResponse(t: ResponseData) {
                        // Both ent and ext must be present: ext parses into the URLs and ent into
                        // the status. Nothing is published until the detail request answers.
                        if (t.isSuccess && t.ent != null && t.ext != null) {
                            val mineDisplayUrl = Gson().fromJson<MineDisplayUrl>(t.ext.toString(), MineDisplayUrl::class.java)
                            val mineDisplayStatus = Gson().fromJson<MineDisplayStatus>(t.ent.toString(), MineDisplayStatus::class.java)
                            fetchCourseDetail(mineDisplayStatus, mineDisplayUrl)
                        } else {
                            // Observers receive null here and have to handle it.
                            displayLiveData.value = null
                        }
                    }
                })
                .setRequester(NetworkRequester())
                .build()
                .send()
    }

    fun fetchCourseDetail(mineDisplayStatus: MineDisplayStatus, mineDisplayUrl: MineDisplayUrl) {
        RequestBuilder<ResponseData>()
                .setSuffix("/wechat/wechatcourse/course/get")
                .setParams(JSONObject().put("courseid", this@MineCourseViewModel.courseId))
                .setListener(object : ResponseListener<ResponseData> {
                    // This listener does not check isSuccess. Any response that lacks ent, or
                    // lacks an info object, publishes the first request's pair unchanged.
                    override fun onResponse(t: ResponseData) {
                        val jsonObject = t.ent
                        if (jsonObject == null) {
                            displayLiveData.value = Pair(mineDisplayStatus, mineDisplayUrl)
                            return
                        }
                        val infoObject = jsonObject.optJSONObject("info")
                        if (infoObject == null) {
                            displayLiveData.value = Pair(mineDisplayStatus, mineDisplayUrl)
                            return
                        }
                        // optString returns an empty string for a missing key, so a missing
                        // helpdesc or refunddesc replaces the earlier URL with empty text.
                        mineDisplayUrl.helpurl = infoObject.optString("helpdesc")
                        mineDisplayUrl.refunddescurl = infoObject.optString("refunddesc")
                        displayLiveData.value = Pair(mineDisplayStatus, mineDisplayUrl)

                    }
                })
                .setRequester(NetworkRequester())
                .build()
                .send()
    }

}
