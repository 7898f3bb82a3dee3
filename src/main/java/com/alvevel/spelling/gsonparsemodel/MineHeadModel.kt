/*
 * Carries profile header values as nullable strings and exposes seturl through UrlProvider; it
 * extends java.util.Observable but never notifies observers itself.
 */
package com.alvevel.spelling.gsonparsemodel

import com.alvevel.spelling.ui.link.UrlProvider
import java.util.Observable

class MineHeadModel(val nickname: String?, val avatar: String?,
                    val total: String?, val age: String?,
                    val seturl: String?, val tag: String?
                    ) : Observable(), UrlProvider {
    override fun getUrl(): String? {
        return seturl
    }
}
