/*
 * Base adapter around a mutable item list that subclasses bind; the item count follows the list,
 * and each row's id is its position.
 */
package com.alvevel.spelling.ui.widget.recyclerview

import android.content.Context
import android.support.v7.widget.RecyclerView

abstract class BaseListAdapter<T>(protected val mContext: Context) : RecyclerView.Adapter<BindViewHolder>() {
    protected val items: MutableList<T> = ArrayList()

    /**
     * Returns the same list object as items, so edits made through it need the matching notify
     * call before the RecyclerView shows them.
     */
    val itemList: MutableList<T>
        get() = items

    /**
     * Because ids follow position, a row's id changes when items are inserted or removed above it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
