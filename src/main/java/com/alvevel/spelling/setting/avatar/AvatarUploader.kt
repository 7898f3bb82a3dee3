/*
 * Uploads a local image file to the image upload endpoint and reports the resulting uri through
 * UploadCallback. upload sends the file together with the account token. The task's completion
 * lambda routes to onUploadResult, which invokes the callback once and then clears it.
 */
package com.alvevel.spelling.setting.avatar

import android.text.TextUtils
import com.alvevel.spelling.app.AppController
import com.obvalia.account.UserAccount
import com.obvalia.network.CollectionHttpTask
import com.obvalia.network.HttpTask
import com.obvalia.network.NetworkClient
import com.obvalia.statistics.UmengReporter
import com.obvalia.utils.AppContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.concurrent.RejectedExecutionException

class AvatarUploader(var filePath: String? = null,
                     var callback: UploadCallback? = null) {

    interface UploadCallback {
        fun onUploaded(path: String?, isOk: Boolean, errorMessage: String?)
    }

    fun upload() {
        // A null or empty filePath sends nothing, and the callback is not invoked.
        if (!TextUtils.isEmpty(filePath)) {
            val json = JSONObject()
            try {
                json.put("token", UserAccount.getInstance().name)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val fileParts = ArrayList<NetworkClient.FilePart>()
            // The file goes as a single part named "image" with a JPEG content type.
            val file = NetworkClient.FilePart(File(filePath), "image", "image/jpeg")
            fileParts.add(file)

            val networkClient = NetworkClient.getInstance(AppContext.getContext())

            val task = CollectionHttpTask("/wechat/wechatcourse/image/upload",
                    networkClient, fileParts, json
            ) { task -> onUploadResult(task) }
            // If the executor rejects the task, the rejection is reported to Umeng and the
            // callback is never invoked.
            try {
                task.start()
            } catch (e: RejectedExecutionException) {
                UmengReporter.report(AppController.instance().application,
                        "RejectedExecutionException", "/wechat/wechatcourse/image/upload")
            }
        }
    }

    fun onUploadResult(task: HttpTask) {
        val response = task.response
        val ent = response.data?.optJSONObject("ext")
        // Success needs both a successful response and an "ext" object in its data; that object's
        // "uri" string is passed along.
        if (response.success && ent != null) {
            callback?.onUploaded(ent.optString("uri"), true, null)
        } else if (callback != null) {
            callback!!.onUploaded(null, false, response.errorMessage())
        }
        // Clearing the callback keeps any later result from reaching the same listener.
        callback = null
    }

}
