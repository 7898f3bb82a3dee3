/*
 * Holds one process-wide copy of the share configuration in LiveData and answers lookups by
 * address from it. fetchShareInfo answers from the cached value when one exists. Otherwise it
 * sends a request whose ShareInfoCallback parses the reply, publishes the result and a missing
 * flag, then answers the caller. Values are set with setValue, so calls belong on the main thread.
 */
package com.alvevel.spelling.thirdpart.share

import android.arch.lifecycle.MutableLiveData
import com.alvevel.spelling.gsonparsemodel.ShareInfo
import com.alvevel.spelling.gsonparsemodel.ShareInfoItem
import com.alvevel.spelling.network.request.NetworkRequester
import com.alvevel.spelling.network.request.RequestBuilder
import com.alvevel.spelling.network.request.ResponseData
import com.alvevel.spelling.network.request.ResponseListener
import com.google.gson.Gson
import org.json.JSONObject

/**
 * 分享的模型，里面包含了分享的位置和所需信息
 */
object ShareInfoCache {
    private val shareInfoLiveData = MutableLiveData<ShareInfo>()
    /**
     * Becomes true whenever a fetch yields no parsed ShareInfo.
     */
    private val missingInfoLiveData = MutableLiveData<Boolean>()

    fun getMissingInfo() = missingInfoLiveData

    fun getShareInfo() = shareInfoLiveData

    class ShareInfoCallback(private val callback: ((shareInfoItem: ShareInfoItem?) -> Unit)?,
                            private val addr: String) : ResponseListener<ResponseData> {
        override fun onResponse(t: ResponseData) {
            var shareInfo: ShareInfo? = null
            if (t.isSuccess && null != t.ent) {
                val data = t.ent.toString()
                if (!data.isNullOrEmpty()) {
                    // Gson parses the string form of ent into a ShareInfo.
                    shareInfo = Gson().fromJson(data, ShareInfo::class.java)
                }
            }

            // Null is stored too, so after a failed fetch the cache stays empty and the next
            // fetchShareInfo sends a new request.
            getShareInfo().value = shareInfo
            getMissingInfo().value = shareInfo == null
            callback?.invoke(shareInfo?.find(addr))
        }

    }

    fun fetchShareInfo(addr: String, callback: ((shareInfoItem: ShareInfoItem?) -> Unit)?) {
        if (getShareInfo().value != null) {
            // Assigning the same value again re-notifies observers.
            getShareInfo().value = getShareInfo().value
            // find may return null when addr has no entry.
            callback?.invoke(getShareInfo().value?.find(addr))
        } else {
            RequestBuilder<ResponseData>().apply {
                setSuffix("/wechat/wechatcourse/shareinfo/get")
                setCode(0)
                setParams(JSONObject())
                setListener(ShareInfoCallback(callback, addr))
                setRequester(NetworkRequester())
            }.build().send()
        }
    }

}
