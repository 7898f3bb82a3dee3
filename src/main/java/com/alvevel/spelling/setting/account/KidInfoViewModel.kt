/*
 * Loads the child's profile from the profile get endpoint and publishes it through
 * kidInfoLiveData, always paired with the rounded avatar bitmap read from the local file.
 */
package com.alvevel.spelling.setting.account

import android.arch.lifecycle.MutableLiveData
import com.alvevel.spelling.gsonparsemodel.KidInfo
import com.alvevel.spelling.network.request.NetworkRequester
import com.alvevel.spelling.network.request.RequestBuilder
import com.alvevel.spelling.network.request.ResponseData
import com.alvevel.spelling.network.request.ResponseListener
import com.alvevel.spelling.setting.avatar.LocalAvatarDataSource
import com.google.gson.Gson
import java.io.File

class KidInfoViewModel(private val localDataSource: LocalAvatarDataSource) {

    /**
     * Read once from the data source when the view model is created.
     */
    val avatarFile: File? = localDataSource.avatarFile
    val kidInfoLiveData = MutableLiveData<KidInfo>()

    fun loadKidInfo(): MutableLiveData<KidInfo> {
        // Refreshes the bitmap of an already published KidInfo at once; on the first call the
        // value is null and nothing happens.
        kidInfoLiveData.value?.avatarBitmap = localDataSource.loadCompressedBitmap()
        RequestBuilder<ResponseData>()
                .setSuffix("/wechat/wechatcourse/child/profile/get")
                .setCode(0)
                .setParams(null)
                .setListener(object : ResponseListener<ResponseData> {
                    override fun onResponse(responseData: ResponseData) {
                        // A failed response or a missing ent yields an empty KidInfo rather than
                        // null, so observers still receive an object.
                        val kidInfo: KidInfo
                        if (!responseData.isSuccess) {
                            kidInfo = KidInfo()
                        } else if (responseData.ent == null) {
                            kidInfo = KidInfo()
                        } else {
                            kidInfo = Gson().fromJson(responseData.ent.toString(), KidInfo::class.java)
                        }
                        kidInfo.avatarBitmap = localDataSource.loadCompressedBitmap()
                        kidInfoLiveData.value = kidInfo
                    }
                })
                .setRequester(NetworkRequester())
                .build()
                .send()

        // Each call returns the same LiveData instance; the fetched value arrives later through
        // the listener.
        return kidInfoLiveData
    }

    fun deleteLocalAvatar() {
        localDataSource.deleteAvatarFile()
    }

}
