package com.alvevel.spelling.ui.widget.imageview

/**
 * Both values start at 0; a measure controller sets them.
 */
class MeasuredSize {

    var width: Int = 0
    var height: Int = 0
}
