package com.alvevel.spelling.ui.widget.imageview

/**
 * Both values start at 0 and can only be set inside this class.
 */
class MeasuredSize {

    var width: Int = 0
        private set
    var height: Int = 0
        private set
}
