/*
 * Implemented by item views that take a row's data through setData.
 */
package com.alvevel.spelling.ui.widget.recyclerview

interface IBindDataView<T> {
    fun setData(data: T?)
}
