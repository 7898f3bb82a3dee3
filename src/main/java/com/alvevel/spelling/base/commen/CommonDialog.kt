/*
 * Builds a full-screen dialog view from the common_dialog layout and forwards its close, left and
 * right clicks to an optional ActionListener. The companion's show attaches a new instance to the
 * activity's root container, and onShow goes through that same path. The left and right buttons
 * dismiss the dialog before running their action, while the close icon calls onCloseClick instead.
 */
package com.alvevel.spelling.base.commen

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cn.cydevex.ui.ViewUtils
import com.alvevel.spelling.R
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.ui.widget.NewStandardDlg

class CommonDialog @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        NewStandardDlg(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.common_dialog, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val imvClose = findViewById<ImageView>(R.id.imvClose)
        val buttonLeft = findViewById<View>(R.id.buttonLeft)
        val buttonRight = findViewById<View>(R.id.buttonRight)
        // The close icon calls onCloseClick first and then the listener's close action, if one is
        // set.
        imvClose.setOnClickListener {
            onCloseClick()
            actionListener?.closeAction?.invoke()
        }
        imvClose.setImageResource(R.drawable.icon_close_dlg)

        // Both buttons dismiss before the listener action runs. With no listener or action set, a
        // click only dismisses.
        buttonLeft.setOnClickListener {
            dismiss()
            actionListener?.leftAction?.invoke()
        }

        buttonRight.setOnClickListener {
            dismiss()
            actionListener?.rightAction?.invoke()
        }
    }

    companion object Launcher {

        /**
         * Returns null when host is dead (BaseActivity.isActivityDead) or no root container exists.
         * Otherwise the dialog is returned already added to the root.
         */
        fun show(host: Activity): CommonDialog? {
            return if (!BaseActivity.isActivityDead(host)) {
                // When host is embedded in a parent activity, the parent is used for both the root
                // lookup and the dialog's context.
                val activity = host.parent ?: host
                val parent = ViewUtils.getRootContainer(activity)
                if (null != parent) {
                    val dialog = CommonDialog(activity)
                    dialog.setDimissOnTouch(false)
                    parent.addView(dialog)
                    (dialog)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * This is read at click time, so it can be set after the dialog is shown.
     */
    var actionListener: ActionListener? = null
    /**
     * Delegates to the companion show, which builds and adds a new CommonDialog; the returned
     * instance is not used here.
     */
    override fun onShow(activity: Activity) {
        show(activity)
    }
}
