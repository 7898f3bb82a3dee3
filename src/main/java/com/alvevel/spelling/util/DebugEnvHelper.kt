/*
 * A debug tool that lets a tester switch the server environment and a statistics-hint flag from a
 * sheet opened by a two-finger press. setupTouchTrigger schedules showEnvDialogTask one second
 * after a second pointer goes down and cancels it when fingers lift. The sheet passes values 1 and
 * 2 to switchEnv and values 3 and 4 to toggleStatistics. The environment is stored as an int under
 * key_current_env in the default SharedPreferences. The companion's applyEnv reads it back to
 * configure ServerApi and NetworkClient and needs no instance.
 */
package com.alvevel.spelling.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import cn.cydevex.model.OfflinePackageManager
import cn.cydevex.ui.widget.XCEditSheet
import com.alvevel.spelling.api.ServerApi
import com.alvevel.spelling.app.AppController
import com.obvalia.network.DomainManager
import com.obvalia.network.NetworkClient
import com.obvalia.utils.toast.ToastUtils

/**
 * 调试用——环境切换管理器
 *
 * ## 功能
 * - 双指按住触发视图 1 秒后显示环境切换面板
 * - 支持：生产环境 / 测试环境
 * - 管理无埋点统计提示开关（独立于环境切换）：
 *   - 打开无埋点统计提示
 *   - 关闭无埋点统计提示
 *
 * ## 使用方式
 * DebugEnvHelper(activity).setupTouchTrigger(clickView)
 */
class DebugEnvHelper(
    private val mActivity: Activity
) {

    /** 双指按住 1 秒后弹出环境选择面板 */
    val showEnvDialogTask: Runnable = Runnable {
        showEnvDialog()
    }

    fun setupTouchTrigger(clickView: View) {
        clickView.setOnTouchListener { v: View, event: MotionEvent ->
            when (event.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> {
                    // ACTION_DOWN always carries one pointer, so only the second finger's
                    // ACTION_POINTER_DOWN reaches this scheduling.
                    if (event.pointerCount >= 2) {
                        clickView.postDelayed(showEnvDialogTask, 1000)
                    }
                }

                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                    // pointerCount still includes the finger being lifted, so lifting either of
                    // two fingers cancels the pending task, while a lift with three or more
                    // fingers down does not.
                    if (event.pointerCount <= 2) {
                        clickView.removeCallbacks(showEnvDialogTask)
                    }
                }
            }
            // Consuming every event keeps the whole pointer sequence coming to this listener.
            true
        }
    }


    // ─── 环境配置管理 ───

    /**
     * 环境管理辅助对象
     * 负责环境数据的读取与应用
     */
    companion object EnvConfig {

        fun applyEnv(context: Context) {
            ServerApi.setEnv(readEnvPref(context))
            // The upload host is disabled only for the test environment, value 2.
            NetworkClient.setUploadHostDisabled(readEnvPref(context) == 2)
        }

        // 1 为生产环境（默认），2 为测试环境
        private fun readEnvPref(context: Context): Int {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "key_current_env",
                1
            )
        }
    }

    // ─── 弹窗触发：双指按住 → 展示环境选择面板 ───

    private fun showEnvDialog() {
        val current = "当前环境: ${envName(readEnvPref(mActivity))}"

        val items = ArrayList<XCEditSheet.SheetItem>()
        // Values 1 and 2 are environments and 3 and 4 are the statistics toggle; envName gives the
        // label for each.
        items.add(XCEditSheet.SheetItem(1, envName(1)))
        items.add(XCEditSheet.SheetItem(2, envName(2)))
        items.add(XCEditSheet.SheetItem(3, envName(3)))
        items.add(XCEditSheet.SheetItem(4, envName(4)))

        val listener = XCEditSheet.OnItemClickListener { value: Int ->
            if (value == 1) {
                switchEnv(1)
                OfflinePackageManager.clearOps()
            } else if (value == 2) {
                switchEnv(2)
                OfflinePackageManager.clearOps()
            } else if (value == 3) {
                toggleStatistics(3)
            } else if (value == 4) {
                toggleStatistics(4)
            }
        }

        XCEditSheet.show(mActivity, current, items, listener)
    }

    private fun envName(env: Int): String {
        return if (env == 2) {
            "test"
        } else if (env == 1) {
            "production"
        } else if (env == 3) {
            "打开无埋点统计提示"
        } else if (env == 4) {
            "关闭无埋点统计提示"
        } else {
            "unknown"
        }
    }


    // ─── 环境切换 ───

    @SuppressLint("ApplySharedPref")
    private fun saveCurrentEnv(env: Int) {
        val pref = PreferenceManager.getDefaultSharedPreferences(mActivity)
        // commit writes to storage synchronously, unlike apply.
        pref.edit().putInt("key_current_env", env).commit()
    }

    private fun switchEnv(env: Int) {
        var text = ""
        if (env == 1) {
            text = "已经切换到" + envName(env) + "环境"
        } else if (env == 2) {
            text = "已经切换到" + envName(env) + "环境"
        }
        ToastUtils.showLong(text)
        saveCurrentEnv(env)
        // applyEnv runs once with the activity and again with the application; both read the same
        // default preferences before ServerApi is reinitialised with the application.
        EnvConfig.applyEnv(mActivity)
        DomainManager.clearCache()

        EnvConfig.applyEnv(AppController.instance().application)
        ServerApi.init(AppController.instance().application)
    }

    /**
     * 切换无埋点统计提示开关
     * 使用独立的 SharedPreferences Key，与环境切换分离
     *
     * @param env 3=打开提示，4=关闭提示
     */
    private fun toggleStatistics(env: Int) {
        // Any value other than 3 turns the hint off, e.g. 4 stores false.
        val enabled = env == 3

        val text = if (enabled) "已经打开无埋点统计的提示!!!" else "已经关闭无埋点统计的提示!!!"
        ToastUtils.showLong(text)
        val pref = PreferenceManager.getDefaultSharedPreferences(mActivity)
        pref.edit().putBoolean("key_show_statistics", enabled).commit()
    }
}
