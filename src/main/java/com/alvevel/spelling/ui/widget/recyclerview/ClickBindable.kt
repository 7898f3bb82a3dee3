/*
 * Lets an item view take the adapter's item click listener when it is built.
 */
package com.alvevel.spelling.ui.widget.recyclerview

interface ClickBindable<T> {
    fun setClickListener(clickListener: OnItemClickListener<T>)
}
