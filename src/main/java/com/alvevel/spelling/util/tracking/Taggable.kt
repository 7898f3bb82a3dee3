/*
 * Lets a view's context supply the event id that ClickTracker records for clicks inside it.
 */
package com.alvevel.spelling.util.tracking

interface Taggable {
    fun getTag(): String?
}
