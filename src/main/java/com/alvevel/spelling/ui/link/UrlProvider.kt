/*
 * Supplies a URL string on demand; implementations may return null.
 */
package com.alvevel.spelling.ui.link

interface UrlProvider {
    fun getUrl(): String?
}
