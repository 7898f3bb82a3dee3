/*
 * Sends single-field updates of a child's profile to the profile set endpoint and hands the parsed
 * result back through a callback. Each public update method builds a one-key JSON object and
 * passes it, with the field name, to updateProfile. ProfileUpdateCallback then parses the response
 * into a KidInfo tagged with that field name.
 */
package com.alvevel.spelling.setting.account

import android.text.TextUtils
import com.alvevel.spelling.gsonparsemodel.KidInfo
import com.alvevel.spelling.network.request.NetworkRequester
import com.alvevel.spelling.network.request.RequestBuilder
import com.alvevel.spelling.network.request.ResponseData
import com.alvevel.spelling.network.request.ResponseListener
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class KidInfoUpdater {

    /**
     * fieldName is not sent to the server; it only travels to the callback, so the caller can tell
     * which field the returned KidInfo answers.
     */
    private fun updateProfile(fieldName: String, json: JSONObject, callback: (KidInfo?) -> Unit) {
        RequestBuilder<ResponseData>()
                .setSuffix("/wechat/wechatcourse/child/profile/set")
                .setCode(0)
                .setParams(json)
                .setListener(ProfileUpdateCallback(callback, fieldName))
                .setRequester(NetworkRequester())
                .build()
                .send()
    }

    fun updateNickname(nickname: String, lis: (KidInfo?) -> Unit) {
        val json = JSONObject()
        // If put throws, the exception is only printed and the request still goes out with an
        // empty object.
        try {
            json.put("name", nickname)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        updateProfile("name", json, lis)
    }

    fun updateSex(sex: Int, lis: (KidInfo?) -> Unit) {
        val json = JSONObject()
        try {
            json.put("sex", sex)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        updateProfile("sex", json, lis)
    }

    fun updateBirth(birth: Long, lis: (KidInfo?) -> Unit) {
        val json = JSONObject()
        try {
            json.put("birth", birth)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        updateProfile("birth", json, lis)
    }

    fun updateAvatar(avatar: String?, lis: (KidInfo?) -> Unit) {
        // A null or empty avatar sends nothing, and the callback is never invoked.
        if (!TextUtils.isEmpty(avatar)) {
            val json = JSONObject()
            try {
                json.put("avatar", avatar)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            updateProfile("avatar", json, lis)
        }
    }

    private class ProfileUpdateCallback(
            private val callback: (KidInfo?) -> Unit,
            private val fieldName: String
    ) :
            ResponseListener<ResponseData> {
        /**
         * The callback receives null when the response failed, when ent is missing or blank, or
         * when parsing yields null. Otherwise it receives the parsed KidInfo with modifyFieldName
         * set.
         */
        override fun onResponse(responseData: ResponseData) {
            if (!responseData.isSuccess || responseData.ent == null
                    || TextUtils.isEmpty(responseData.ent.toString())) {
                callback(null)
            } else {
                val kidInfo = Gson().fromJson(responseData.ent.toString(), KidInfo::class.java)
                if (null == kidInfo) {
                    callback(null)
                } else {
                    kidInfo.modifyFieldName = fieldName
                    callback(kidInfo)
                }
            }
        }
    }

    companion object {

    }
}
