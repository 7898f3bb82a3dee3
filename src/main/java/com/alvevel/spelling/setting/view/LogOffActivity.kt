/*
 * Runs the account-cancellation screen in two network steps. Tapping the positive button shows a
 * waiting dialog and asks for an eligibility check, whose result arrives on checkLD. A passing
 * check opens a type-2 confirmation dialog, kept through setDialogHost so the logoff observer can
 * close it later. A failing check opens a type-3 dialog listing the reasons. Confirming calls
 * requestLogoff, and logoffLD then drives the logout and the return to MainActivity.
 */
package com.alvevel.spelling.setting.view

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.view.View
import com.alvevel.spelling.R
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.activity.main.UserDialogManager
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.setting.viewmodel.LogOffViewModel
import com.alvevel.spelling.ui.widget.base.MTextView
import com.alvevel.spelling.util.ActivityUtil
import com.alvevel.spelling.util.tracking.ClickTracker
import com.obvalia.account.AccountManager
import com.obvalia.log.ParamMap
import com.obvalia.route.Router
import org.koin.android.viewmodel.ext.android.getViewModel

/**
 * 设置，注销账号
 */
class LogOffActivity : BaseActivity() {

    private var appController: AccountManager? = AppServices.getAccountManager()
    /**
     * Resolved lazily, on its first access in initData, where both observers and the click
     * listener use it.
     */
    private val logoffViewModel: LogOffViewModel by lazy { getViewModel<LogOffViewModel>() }

    /**
     * Holds the confirmation dialog from a passing check. After a failed check it stays null, so
     * the logoff observer then has nothing to dismiss.
     */
    private var dialogHost: UserDialogManager? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_logoff
    }

    override fun isAvailable(): Boolean = true

    override fun initViews() {

    }

    override fun initListeners() {

    }

    fun setDialogHost(dialog: UserDialogManager?) {
        dialogHost = dialog
    }

    /**
     * Returns the stored confirmation dialog rather than creating one, and returns null if no
     * check has passed yet.
     */
    fun ensureLoadingDialog(): UserDialogManager? {
        return dialogHost
    }

    override fun initData() {
        findViewById<MTextView>(R.id.positive).setOnClickListener {
            showWaitingDialog(false, false)
            logoffViewModel.requestCheck()
            ClickTracker.trackEvent("Cancellation_Page", "\u540c\u610f\u7533\u8bf7\u6ce8\u9500")
        }

        // Each check result closes the waiting dialog first. A null result does only that and
        // shows no dialog.
        logoffViewModel.checkLD.observe(this, Observer {
            dismissLoading()
            it?.run {
                // pass is nullable, so a null counts as a failure and takes the reasons branch.
                if (pass == true) {
                    val dialog2 = UserDialogManager.createView(this@LogOffActivity, 2)
                    dialog2.setListeners(
                        View.OnClickListener {
                            // The confirmation dialog stays open here, and the logoff observer
                            // dismisses it when the result arrives.
                            showWaitingDialog(false)
                            logoffViewModel.requestLogoff()
                            ClickTracker.trackEvent("Cancellation_Page", "\u4e8c\u6b21\u786e\u8ba4\u786e\u8ba4")
                        },
                        View.OnClickListener {
                            dialog2.normalDialog2.dismiss()
                            ClickTracker.trackEvent("Cancellation_Page", "\u4e8c\u6b21\u786e\u8ba4\u53d6\u6d88")
                        }
                    )
                    setDialogHost(dialog2)
                } else {
                    // This dialog is never stored, so the logoff observer does not touch it, and
                    // both of its buttons only dismiss it.
                    val dialog3 = UserDialogManager.createView(this@LogOffActivity, 3)
                    dialog3.setReasons(it.reasonsWithIndex)
                    dialog3.setListeners(
                        View.OnClickListener { dialog3.normalDialog2.dismiss() },
                        View.OnClickListener { dialog3.normalDialog2.dismiss() }
                    )
                }
            }
        })
        logoffViewModel.logoffLD.observe(this, Observer {
            // The loading dialog and the confirmation close on every result, but only true logs
            // out (to the landing screen). A false or null result leaves the account signed in.
            dismissLoading()
            val dlg = ensureLoadingDialog()
            dlg?.normalDialog2?.dismiss()
            if(it == true) {
                appController!!.logout()
                // As Settings' log out: the tab host's logout action takes the app back to the landing screen.
                startActivity(Intent(this, com.alvevel.spelling.activity.main.MainActivity::class.java).putExtra("action", "logout"))
            }
        })
    }




    companion object {
        @JvmStatic
        fun startActivity(c: Context, param: ParamMap) {
            c.startActivity(Intent(c, LogOffActivity::class.java))
        }

        /**
         * Does nothing when the context resolves to no activity. Otherwise the screen opens
         * through the router path, not through an explicit intent.
         */
        fun openCancellationPage(context: Context?) {
            ActivityUtil.getActivity(context)?.run {
                Router.getInstance().open(this, "/spelling/cancellation/account")
            }
        }
    }
}
