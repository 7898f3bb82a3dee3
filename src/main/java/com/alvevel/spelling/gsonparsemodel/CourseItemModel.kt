/*
 * Holds one course entry's fields and, as a UrlProvider, returns its enterurl as the URL.
 */
package com.alvevel.spelling.gsonparsemodel

import com.alvevel.spelling.ui.link.UrlProvider

data class CourseItemModel(
    var desc: String?,
    var name: String?,
    var bookcover: String?,
    var courseid: Long?,
    var enterurl: String?,
    var status: Int?,
) : UrlProvider {
    override fun getUrl(): String? {
        return enterurl
    }
}
