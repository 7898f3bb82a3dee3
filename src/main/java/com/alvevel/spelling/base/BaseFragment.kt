/*
 * Gives fragments a shared skeleton. The subclass supplies a layout id, which onCreateView
 * inflates, and then gets the inflated view in initViews once onViewCreated runs. It also hosts
 * one lazily created waiting dialog, which is kept in a field, reused across showWaitingDialog
 * calls, and dismissed by dismissDialog or onDestroy.
 */
package com.alvevel.spelling.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvevel.spelling.activity.WaitingDialogHost
import com.alvevel.spelling.ui.widget.WaitingDialog
import com.alvevel.spelling.util.tracking.Taggable

abstract class BaseFragment : Fragment(), WaitingDialogHost, Taggable {
    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Passing false for attachToRoot leaves the fragment manager to add the returned view to
        // the container.
        return inflater.inflate(getLayoutId(), container, false)
    }

    abstract fun initViews(contentView: View)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Initialize views of the target screen or fragment.
        initViews(view)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    private var loadingDialog: WaitingDialog? = null

    private fun ensureDialog() {
        if (null == loadingDialog) {
            // The dialog is built only once. Because context!! throws when the fragment is not
            // attached, this must run between onAttach and onDetach.
            loadingDialog = WaitingDialog(context!!, true, null)
        }
    }

    override fun showWaitingDialog(isCancelable: Boolean, isCanceledOnTouchOutside: Boolean) {
        val activity = activity
        // When the host activity is finishing, any existing dialog is dismissed and none is
        // created or shown. A null activity skips this check and still reaches ensureDialog.
        if (activity != null && activity.isFinishing) {
            loadingDialog?.dismiss()
            return
        }

        ensureDialog()

        loadingDialog?.showDialog(isCancelable, isCanceledOnTouchOutside)
    }

    override fun onDestroy() {
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    open fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * Defaults to null; subclasses override it to give their own tag.
     */
    open fun getTagName(): String? {
        return null
    }
}
