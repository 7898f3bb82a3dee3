package com.alvevel.spelling.ui.widget.recyclerview

/**
 * One row of a MultiTypeAdapter: the data and the view class that shows it.
 */
class RecyclerItem(override val itemData: Any?, override val itemClass: Class<*>?) : ListItem {

    companion object {
        @JvmStatic
        fun create(itemData: Any?, itemClass: Class<*>?): RecyclerItem {
            return RecyclerItem(itemData, itemClass)
        }
    }
}
