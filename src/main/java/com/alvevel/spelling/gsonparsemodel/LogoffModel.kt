/*
 * Holds a pass flag and a list of reasons, and numbers the non-empty reasons for display.
 */
package com.alvevel.spelling.gsonparsemodel

import android.text.TextUtils

data class LogoffModel (
        var pass: Boolean?,
        var reasons: ArrayList<String>?) {

        var reasonsWithIndex: ArrayList<String>? = null
        get() {
                if (null == reasons){
                        return null
                }
                // The list is rebuilt on each read. Empty reasons use no number, so ["a","","b"]
                // gives 1、a and 2、b.
                field = ArrayList()
                var i = 0
                for (reason in reasons!!){
                    if (!TextUtils.isEmpty(reason)){
                            i += 1
                            field!!.add("$i、$reason")
                    }
                }

                return field
        }
}
