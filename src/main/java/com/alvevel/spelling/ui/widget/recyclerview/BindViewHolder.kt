/*
 * Holder that forwards a row's data to its item view when that view implements IBindDataView and
 * leaves any other view untouched.
 */
package com.alvevel.spelling.ui.widget.recyclerview

import android.support.v7.widget.RecyclerView
import android.view.View

class BindViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * 绑定数据
     * @param data
     */
    fun bindData(data: Any?) {
        // The star check cannot verify the element type, so the view's setData must accept
        // whatever data it is given.
        if (itemView is IBindDataView<*>) {
            (itemView as IBindDataView<Any>).setData(data)
        }
    }
}
