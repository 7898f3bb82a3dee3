/*
 * Dialog content that inflates its own layout and offers two clickable buttons plus a reason list.
 * setButtonListeners attaches caller handlers to the positive and negative text views. setReasons
 * rebuilds the list as one styled text row per string.
 */
package com.alvevel.spelling.activity.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.alvevel.spelling.R
import com.alvevel.spelling.ui.widget.base.MTextView
import com.alvevel.spelling.util.Dimens

class UserLogoffNotPassView : RelativeLayout {

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.dlg_user_logoff_not_pass, this)
        // RelativeLayout.LayoutParams with wrap content in both directions, so the view sizes to
        // its inflated layout.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setButtonListeners(positive: OnClickListener, negative: OnClickListener){
        findViewById<MTextView>(R.id.positive).setOnClickListener(positive)
        findViewById<MTextView>(R.id.negative).setOnClickListener(negative)
    }

    /**
     * The container is cleared and hidden first, so calling this again replaces rows instead of
     * adding to them. A null list leaves it hidden, and an empty list shows it with no rows. For
     * example, ["a", "b"] gives two rows in list order.
     */
    fun setReasons(reasons: ArrayList<String>?){
        findViewById<LinearLayout>(R.id.reasonView).removeAllViews()
        findViewById<LinearLayout>(R.id.reasonView).visibility = View.GONE
        if (reasons != null){
            findViewById<LinearLayout>(R.id.reasonView).visibility = View.VISIBLE
            reasons.forEachIndexed { index, s ->
                findViewById<LinearLayout>(R.id.reasonView).addView(createReasonItem(index, s))
            }
        }
    }

    private fun createReasonItem(index:Int, txt : String): View {
        return MTextView(context).apply {
            text = txt
            // Each row spans the container's width, and every row, including the first, gets the
            // same top margin from Dimens.
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Dimens.ScreenSize.itemMargin()
            }
        }.withTextColor(R.color.black).setTextSizeDp(14)
    }

}
