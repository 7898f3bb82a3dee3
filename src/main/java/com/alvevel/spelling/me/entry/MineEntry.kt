/*
 * A menu entry whose navigation URL is its subTitle, so opening it follows whatever subTitle
 * holds.
 */
package com.alvevel.spelling.me.entry

import com.alvevel.spelling.ui.link.UrlProvider

class MineEntry(var title: String, var highlight: Boolean?, var subTitle: String?, var res: Int,
                @Transient var extra: String?) : UrlProvider {
    override fun getUrl(): String? {
        return subTitle
    }
}
