/*
 * Every adapter item implements this: itemClass picks the view type, and itemData is what gets
 * bound.
 */
package com.alvevel.spelling.ui.widget.recyclerview

interface ListItem {

    /**
     * 对应的itemVIEW的类型
     * @return
     */
    val itemClass: Class<*>?

    /**
     * 对应的itemView的数据
     * @return
     */
    val itemData: Any?
}
