/*
 * Holds one request's result, marked as success or failure through setError and setResult. Both
 * setters return the same instance for chaining.
 */
package com.alvevel.spelling.network.request

import org.json.JSONObject

class ResponseData {
    /**
     * Starts true, so a new instance reads as a success until setError is called. setError leaves
     * ent and ext unchanged.
     */
    var isSuccess = true
        private set
    private var errorMessage: String? = null
    var ent: JSONObject? = null
        private set
    var ext: JSONObject? = null
        private set

    fun setError(errorMessage: String) : ResponseData{
        this.isSuccess = false
        this.errorMessage = errorMessage
        return this
    }
    fun setResult(ent: JSONObject?, ext: JSONObject?) : ResponseData{
        this.isSuccess = true
        this.ent = ent;
        this.ext = ext
        return this
    }

}
