package com.alvevel.spelling.ui.widget.recyclerview

import android.view.View

/**
 *
 * Item点击事件的监听器
 *
 */
abstract interface OnItemClickListener<T> {

    /**
     *
     * View的点击事件
     *
     * @param view 点击的view
     * @param data view的数据
     */
    fun onItemClick(view: View, data: T?)
}
