/*
 * Holds up to three optional click actions (left, right, close), which are set only through
 * onLeft, onRight and onClose and read by the dialog that owns it.
 */
package com.alvevel.spelling.base.commen

class ActionListener {
    var leftAction: (() -> Unit)? = null
        private set
    var rightAction: (() -> Unit)? = null
        private set
    var closeAction: (() -> Unit)? = null
        private set

    fun onLeft(action: () -> Unit) {
        leftAction = action
    }

    fun onRight(action: () -> Unit) {
        rightAction = action
    }

    fun onClose(action: () -> Unit) {
        closeAction = action
    }
}
