/*
 * Chainable View extensions: each one replaces the left or right padding, keeps the other three
 * sides, and returns the view.
 */
package com.alvevel.spelling.util

import android.view.View

fun View.setPaddingStart(padding: Int): View {
    setPadding(padding, paddingTop, paddingRight, paddingBottom)
    return this
}

fun View.setPaddingEnd(padding: Int): View {
    setPadding(paddingLeft, paddingTop, padding, paddingBottom)
    return this
}
