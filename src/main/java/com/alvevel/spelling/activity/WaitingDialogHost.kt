/*
 * Lets a screen show a waiting dialog; both flags default to true.
 */
package com.alvevel.spelling.activity

interface WaitingDialogHost {
    fun showWaitingDialog(loading: Boolean = true, cancelable: Boolean = true)
}
