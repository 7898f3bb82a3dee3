package com.alvevel.spelling.network.request

import org.json.JSONObject

class ResponseData {
    /**
     * Starts as a success with null ent and ext.
     */
    private var success = true
    private var errorMessage: String? = null
    private var ent: JSONObject? = null
    private var ext: JSONObject? = null

    public fun isSuccess(): Boolean {
        return success;
    }

    public fun ent(): JSONObject? {
        return ent;
    }

    public fun ext(): JSONObject? {
        return ext;
    }

    /**
     * Marks a failure but keeps any ent and ext set earlier.
     */
    fun setError(errorMessage: String) : ResponseData{
        this.success = false
        this.errorMessage = errorMessage
        return this
    }
    /**
     * Resets success to true but leaves an earlier error message in place.
     */
    fun setResult(ent: JSONObject?, ext: JSONObject?) : ResponseData{
        this.success = true
        this.ent = ent;
        this.ext = ext
        return this
    }

}
