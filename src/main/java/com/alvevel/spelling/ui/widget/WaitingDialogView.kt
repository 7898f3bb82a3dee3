/*
 * A padded, rounded white panel that inflates view_waiting_dialog and sets its tvDesc text from a
 * DialogState. kLoading shows the loading string, and kNetError shows the tap-to-retry network
 * error string. The panel starts in the loading state. Each setState call looks up tvDesc again,
 * so it can be called whenever the state changes.
 */
package com.alvevel.spelling.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvevel.spelling.R
import com.alvevel.spelling.util.Dimens

class WaitingDialogView : RelativeLayout{


    var lp: MarginLayoutParams = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        layoutParams = lp

        val m = Dimens.ScreenSize.waitingPadding()

        setBackgroundResource(R.drawable.bg_corner_white_35)

        setPadding(m, m, m, m)

        inflate(context, R.layout.view_waiting_dialog, this)

        // This must come after inflate, since setState finds tvDesc among the inflated children.
        setState(DialogState.kLoading)
    }

    fun setState(stateType: DialogState){
        when(stateType){
            DialogState.kLoading -> {
                val tvDesc = findViewById<TextView>(R.id.tvDesc)
                tvDesc.text = resources.getText(R.string.loading)
            }
            DialogState.kNetError -> {
                val tvDesc = findViewById<TextView>(R.id.tvDesc)
                tvDesc.text = resources.getText(R.string.net_err_click_retry)
            }
        }
    }

    enum class DialogState{

        kLoading,
        kNetError
    }

}
