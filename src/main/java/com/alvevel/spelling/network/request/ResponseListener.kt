/*
 * Called with a request's result; implementations may throw JSONException while reading it.
 */
package com.alvevel.spelling.network.request

import org.json.JSONException

interface ResponseListener<T> {
    @Throws(JSONException::class)
    fun onResponse(response: T)
}
