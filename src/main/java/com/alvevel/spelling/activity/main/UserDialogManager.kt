/*
 * Wraps one of three custom content views in a full-width, non-cancelable alert dialog, picking
 * the view by an integer type code. The companion factory fills the lateinit view before anything
 * else, because the lazily built dialog reads that view the first time it is touched. Callers then
 * call setListeners to show the dialog and wire its buttons, and may call setReasons to fill the
 * reason list.
 */
package com.alvevel.spelling.activity.main

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

class UserDialogManager(val context: Context){
    lateinit var view :ViewGroup
    companion object{
        fun createView(context: Context, type: Int):UserDialogManager{
            val manager = UserDialogManager(context)
            manager.createView(context, type)
            return manager
        }
    }
    val normalDialog2 :AlertDialog by lazy {
        AlertDialog.Builder(context).create().apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(0))
            window?.attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
            }
            setView(view)
        }
    }
    private fun createView(context: Context,type:Int){
        // Type 1 gives the privacy view, 2 the logoff hint view and 3 the not-pass view; any other
        // value, such as 0, falls back to the privacy view.
        view = when(type){
            1 -> UserPrivacyView(context)
            2 -> UserLogoffHintView(context)
            3-> UserLogoffNotPassView(context)
            else -> UserPrivacyView(context)
        }
    }
    /**
     * The first access to normalDialog2 builds the dialog and then shows it; each view cast
     * matches at most one type, so only that view's buttons are wired.
     */
    fun setListeners(positive: View.OnClickListener, negative: View.OnClickListener){
        normalDialog2.show()
        (view as? UserPrivacyView)?.setButtonListeners(positive, negative)
        (view as? UserLogoffNotPassView)?.setButtonListeners(positive, negative)
        (view as? UserLogoffHintView)?.setButtonListeners(positive, negative)
    }

    /**
     * Does nothing unless the view is a UserLogoffNotPassView.
     */
    fun setReasons(reasons:ArrayList<String>?){
        (view as? UserLogoffNotPassView)?.setReasons(reasons)
    }


}
