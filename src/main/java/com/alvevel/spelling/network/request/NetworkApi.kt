/*
 * Posts a JSON request through ServerApi and turns the finished task into JsonCallback calls. A
 * missing response fails with an empty message. A successful response passes its "ent" and "ext"
 * objects, either of which may be null if absent. An unsuccessful one passes the server's error
 * message.
 */
package com.alvevel.spelling.network.request

import com.alvevel.spelling.api.ServerApi
import com.obvalia.network.HttpTask
import org.json.JSONException
import org.json.JSONObject

class NetworkApi {
    companion object {
        fun request(suffix: String, code: Int, params: JSONObject?, listener: JsonCallback) {

            ServerApi.post(suffix, params, object : HttpTask.TaskCallback {
                override fun onTaskFinished(task: HttpTask) {
                    try {
                        if (task.response == null) {
                            listener.onFailure("")

                        } else if (task.response.success) {
                            // A success with no data body still calls onSuccess, with both objects
                            // null.
                            if (null != task.response.data) {
                                val ent = task.response.data.optJSONObject("ent")
                                val ext = task.response.data.optJSONObject("ext")
                                listener.onSuccess(ent, ext)
                            } else {
                                listener.onSuccess(null, null)
                            }
                        } else {
                            listener.onFailure(task.response.errorMessage())
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
        }

    }
}
