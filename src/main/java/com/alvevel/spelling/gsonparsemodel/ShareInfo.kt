/*
 * Wraps an optional list of share items and looks one up by its share address.
 */
package com.alvevel.spelling.gsonparsemodel

import android.text.TextUtils

data class ShareInfo(var items: List<ShareInfoItem>?){

    /**
     * Returns the first item whose shareaddr matches; TextUtils.equals treats two nulls as equal,
     * so a null argument matches the first item without an address. A null list gives null.
     */
    fun find(shareaddr: String?): ShareInfoItem? {
        val list = items
        if (list != null) {
            for (item in list) {
                if (TextUtils.equals(item.shareaddr, shareaddr)) {
                    return item
                }
            }
        }
        return null
    }

}
