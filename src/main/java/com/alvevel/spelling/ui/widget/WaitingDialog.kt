/*
 * A transparent, undimmed dialog that shows a loading view, or an ErrView wired to retryListener
 * when NetworkMonitor reports no connection. showDialog picks the content and the cancelable flag,
 * then shows the dialog at once or after 2000 ms on the main handler. dismiss cancels any pending
 * delayed show, so a dismissed dialog does not pop up later.
 */
package com.alvevel.spelling.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

import com.alvevel.spelling.app.AppServices
import com.obvalia.network.NetworkMonitor

class WaitingDialog(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : Dialog(context, cancelable, cancelListener) {

    private var delayedShowTask: Runnable? = null

    private var errView: ErrView? = null

    var retryListener: View.OnClickListener? = null

    private val waitingView = WaitingDialogView(context)

    init {
        setContentView(waitingView)
        val wl = window?.attributes
        wl?.dimAmount = 0f
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun showDialog(delayed: Boolean, cancelable: Boolean) {
        // Because dismiss is overridden, this also removes a delayed show still queued from an
        // earlier call.
        if (isShowing) {
            dismiss()
        }

        if (NetworkMonitor.isConnected()) {
            setContentView(waitingView)
        } else {
            showErrorView()
        }

        setCancelable(cancelable)
        if (delayed) {
            // Content and cancelable are already set, so the delayed task only needs to call show.
            AppServices.getMainHandler().postDelayed(createShowTask(), 2000)
        } else {
            show()
        }
    }

    override fun dismiss() {
        if (delayedShowTask != null) {
            AppServices.getMainHandler().removeCallbacks(delayedShowTask)
            delayedShowTask = null
        }

        super.dismiss()
    }

    private fun createShowTask(): Runnable {
        // Removing the previous task keeps at most one delayed show queued at a time.
        delayedShowTask?.let { AppServices.getMainHandler().removeCallbacks(it) }
        delayedShowTask = Runnable {
                show()
        }

        return delayedShowTask!!
    }

    private fun showErrorView() {

        if (null == errView) {
            errView = ErrView(context)
        }
        // Bound on every show, so a listener set after the view was created is used.
        errView?.setOnClickListener(retryListener)

        setContentView(errView)

    }

}
