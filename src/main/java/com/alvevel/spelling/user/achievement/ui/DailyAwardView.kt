/*
 * A compound view for one daily award item: building it inflates its layout into this FrameLayout
 * and caches the mask, avatar, selection, status and content child views.
 */
package com.alvevel.spelling.user.achievement.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alvevel.spelling.R

class DailyAwardView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var maskView: ImageView

    private lateinit var avatarView: ImageView

    private lateinit var selectedView: ImageView

    private lateinit var statusView: TextView

    private lateinit var contentView: TextView

    init {
        initViews()
    }

    private fun initViews() {
        // Passing this as the root attaches the inflated views as children, which the findViewById
        // calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.view_item_daily_award, this)
        maskView = findViewById(R.id.imvMask)
        avatarView = findViewById(R.id.ivAvatar)
        selectedView = findViewById(R.id.imvSelected)
        statusView = findViewById(R.id.tvStatus)
        contentView = findViewById(R.id.tvContent)
    }
}
