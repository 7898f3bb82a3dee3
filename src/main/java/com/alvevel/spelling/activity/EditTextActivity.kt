/*
 * Base screen for entering one line of text. Subclasses set leftText, hintText and buttonText;
 * initData copies them into the nav bar, the input hint and the button. A tap on bnNext hands the
 * current input text to the subclass's onInputSubmitted. Subclasses also supply
 * ensureLoadingDialog, which initData calls before placing the cursor.
 */
package com.alvevel.spelling.activity

import android.os.Bundle
import android.view.View

import cn.cydevex.autoclick.AutoClick
import cn.cydevex.media.AndroidUtils

import android.support.design.widget.TextInputEditText
import android.widget.TextView
import com.alvevel.spelling.R

// 需要输入文本
abstract class EditTextActivity : BaseActivity(), View.OnClickListener {
    // 左上角文字
    protected var leftText: String? = null
    private var descText:String? = null
    // 修改、绑定（按钮处文字）
    protected var buttonText: String? = null
    // 请输入..
    protected var hintText: String? = null

    /**
     * Each getter calls findViewById on every access instead of caching, so these views only
     * resolve once the layout is attached.
     */
    private val etInput: TextInputEditText get() = findViewById(R.id.etInput)
    private val tvDesc: TextView get() = findViewById(R.id.tvDesc)
    private val bnNext: TextView get() = findViewById(R.id.bnNext)

    override fun getLayoutResId(): Int {
        return R.layout.activity_edit_text
    }

    override fun initViews() {

    }

    override fun initData() {
        navBar?.setLeftText(leftText)
        etInput.hint = hintText
        tvDesc.text = descText
        bnNext.text = buttonText

        // Subclass hook runs first, then the cursor moves to the end of any pre-filled text, e.g.
        // "abc" gives selection 3.
        ensureLoadingDialog()
        if (etInput.text != null) {
            etInput.setSelection(etInput.text!!.length)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate; etInput is looked up by findViewById at the moment of this
        // call.
        AndroidUtils.showSoftKeyboard(etInput, this)
    }

    override fun initListeners() {
        bnNext.setOnClickListener(this)
    }

    @AutoClick
    override fun onClick(v: View) {
        // Only bnNext triggers a submit; other views routed here are ignored.
        if (v.getId() == R.id.bnNext) {
            onInputSubmitted(onConfigChanged())
        }
    }

    private fun onConfigChanged():String{
        // Reads the input fresh on each click, so the subclass gets the text as it is at tap time.
        return etInput.text.toString()
    }

    protected abstract fun onInputSubmitted(text: String?)

    protected abstract fun ensureLoadingDialog()
}
