/*
 * Collects Request fields through chained setters, each returning the same builder, and creates
 * the Request in build.
 */
package com.alvevel.spelling.network.request

import org.json.JSONObject

class RequestBuilder<T> {
    /**
     * suffix, listener and requester are lateinit, so build throws
     * UninitializedPropertyAccessException unless setSuffix, setListener and setRequester ran
     * first. params and code may stay null.
     */
    private lateinit var suffix: String
    private var params: JSONObject? = null
    private var code: Int? = null
    private lateinit var listener: ResponseListener<T>
    private lateinit var requester: Requester<T>

    fun setSuffix(suffix: String): RequestBuilder<T> {
        this.suffix = suffix
        return this
    }

    fun setParams(params: JSONObject?): RequestBuilder<T> {
        this.params = params
        return this
    }

    fun setCode(code: Int?): RequestBuilder<T> {
        this.code = code
        return this
    }

    fun setListener(listener: ResponseListener<T>): RequestBuilder<T> {
        this.listener = listener
        return this
    }

    fun setRequester(requester: Requester<T>): RequestBuilder<T> {
        this.requester = requester
        return this
    }

    /**
     * Each call makes a new Request from the current values, so one builder can produce several
     * requests.
     */
    fun build(): Request<T> {
        return Request(suffix, params, code, listener, requester)
    }
}
