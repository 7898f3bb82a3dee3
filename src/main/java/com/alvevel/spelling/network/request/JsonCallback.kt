/*
 * Receives a server call's outcome: the ent and ext objects on success, or a failure message.
 */
package com.alvevel.spelling.network.request

import org.json.JSONException
import org.json.JSONObject

public interface JsonCallback {
    @Throws(JSONException::class)
    public fun onSuccess(ent: JSONObject?, ext: JSONObject?)
    public fun onFailure(message: String?)
}
