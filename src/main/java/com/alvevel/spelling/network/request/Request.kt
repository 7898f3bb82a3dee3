/*
 * Bundles one call's suffix, params and listener with the Requester that sends it; send hands the
 * request itself to that requester.
 */
package com.alvevel.spelling.network.request

import org.json.JSONObject

class Request<T>(val suffix: String, val params: JSONObject?, private val code: Int?,
                  val listener: ResponseListener<T>, private val requester: Requester<T>) {

    fun send() {
        requester.send(this)
    }
}
