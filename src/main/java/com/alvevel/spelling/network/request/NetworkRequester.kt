/*
 * Implements Requester by posting a Request's suffix and params through ServerApi and passing the
 * outcome, wrapped in a fresh ResponseData, to the request's listener. The outcomes mirror
 * NetworkApi: setError("") when there is no response, setResult with ent and ext on success (both
 * null without a data body), and setError with the server message otherwise.
 */
package com.alvevel.spelling.network.request

import com.alvevel.spelling.api.ServerApi
import com.obvalia.network.HttpTask
import org.json.JSONException

class NetworkRequester : Requester<ResponseData> {
    override fun send(request: Request<ResponseData>) {
        ServerApi.post(request.suffix, request.params, RequestModelCallback(request))
    }

    /**
     * One callback is created per request and holds that request, so its listener is reached when
     * the task finishes.
     */
    private class RequestModelCallback internal constructor(private val requestModel: Request<ResponseData>) : HttpTask.TaskCallback {
        public override fun onTaskFinished(task: HttpTask) {
            try {
                if (task.response == null) {
                    requestModel.listener.onResponse(ResponseData().setError(""))

                } else if (task.response.success) {
                    if (null != task.response.data) {
                        val ent = task.response.data.optJSONObject("ent")
                        val ext = task.response.data.optJSONObject("ext")
                        requestModel.listener.onResponse(ResponseData().setResult(ent, ext))

                    } else {
                        requestModel.listener.onResponse(ResponseData().setResult(null, null))

                    }
                } else {
                    requestModel.listener.onResponse(ResponseData().setError(task.response.errorMessage()))

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
