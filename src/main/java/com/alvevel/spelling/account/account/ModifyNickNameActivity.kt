/*
 * Lets the user edit the child's nickname on a shared text-input screen and save it through
 * UserSettingViewModel. Setup fills the field from the view model's kid info. Submitting a
 * trimmed, non-empty name sets waitingForSave and then asks the view model to store it. The kid
 * info observer then sees the refreshed name, and only while that flag is set does it post a
 * kChangeName event and close the screen. The companion offers a direct launch and a router-based
 * one.
 */
package com.alvevel.spelling.account.account

import de.greenrobot.event.EventBus

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Color
import android.support.design.widget.TextInputEditText
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import cn.cydevex.ui.widget.XCProgressHUD

import com.alvevel.spelling.R
import com.alvevel.spelling.activity.EditTextActivity
import com.alvevel.spelling.setting.view.SettingsActivity
import com.alvevel.spelling.setting.viewmodel.UserSettingViewModel
import com.alvevel.spelling.ui.util.BoldTextHelper
import com.alvevel.spelling.util.SpanUtils
import com.obvalia.log.ParamMap
import com.obvalia.route.Router
import com.obvalia.utils.EnumHolder
import com.obvalia.utils.toast.ToastUtils

import org.koin.android.viewmodel.ext.android.viewModel

class ModifyNickNameActivity : EditTextActivity() {

    private val userViewModel by viewModel<UserSettingViewModel>()

    // Set while a submitted name is being saved, so the next kid info update closes the screen.
    var waitingForSave = false

    override fun isAvailable(): Boolean {
        leftText = "宝贝昵称"
        buttonText = getString(R.string.commit)
        hintText = "宝贝昵称"
        return true
    }

    override fun ensureLoadingDialog() {
        findViewById<TextInputEditText>(R.id.etInput).setSingleLine()
        val view = findViewById<TextView>(R.id.tvDesc)
        view.visibility = View.GONE
        BoldTextHelper.applyBold(this)
    }

    override fun initData() {
        super.initData()
        findViewById<RelativeLayout>(R.id.rootView).setBackgroundColor(Color.WHITE)
        // Assigning filters replaces any set earlier, so only the GbkLengthFilter with limit 16
        // remains.
        findViewById<TextInputEditText>(R.id.etInput).filters = arrayOf<InputFilter>(SpanUtils.GbkLengthFilter(16))

        val edit = findViewById<TextInputEditText>(R.id.etInput)
        this.userViewModel.kidInfoLiveData.observe(this, Observer { kidInfo ->
            if (kidInfo != null && !TextUtils.isEmpty(kidInfo.name)) {
                edit.setText(kidInfo.name)
                // Puts the cursor after the loaded name; if the text is absent, the position is 0.
                edit.setSelection(edit.text?.length ?: 0)
                // The first refresh also lands here, but with no pending save the screen stays
                // open.
                if (waitingForSave) {
                    onNickNameUpdated(true, "", kidInfo.name)
                }
                waitingForSave = false
            }
        })
        this.userViewModel.refreshKidInfo()
    }

    override fun onInputSubmitted(inputText: String?) {
        // Drops leading and trailing chars up to space, so "  Tom " becomes "Tom" and "   "
        // becomes empty.
        val str = inputText?.trim { it <= ' ' }
        if (!TextUtils.isEmpty(str)) {
            this.waitingForSave = true
            // The !! holds because TextUtils.isEmpty is true for null.
            this.userViewModel.updateStringValue(str!!)
        } else {
            ToastUtils.showShort(getString(R.string.tips_nickname_not_null))
        }
    }

    fun onNickNameUpdated(success: Boolean, errorMessage: String, nickName: String?) {
        XCProgressHUD.hide(this)
        if (success) {
            // Posts the new name for listeners of kChangeName before finishing.
            EventBus.getDefault().post(EnumHolder(SettingsActivity.EventType.kChangeName).apply {
                value = nickName
            })
            finish()
            return
        }
        ToastUtils.showShort(errorMessage)
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, ModifyNickNameActivity::class.java)
            // A request code of 0 or below starts the screen without expecting a result.
            if (requestCode > 0) {
                activity.startActivityForResult(intent, requestCode)
            } else {
                activity.startActivity(intent)
            }
        }

        fun openModifyRoute(activity: Activity?, requestCode: Int) {
            val map = ParamMap()
            // The route receives the code as the request_code parameter.
            map.put("request_code", requestCode)
            Router.getInstance().open(activity, "/user/modify/username", map)
        }
    }
}
