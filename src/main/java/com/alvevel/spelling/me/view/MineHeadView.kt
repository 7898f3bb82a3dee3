/*
 * Builds the profile header card from top to bottom: a round avatar centred at the top, the name,
 * the account line with a copy link beside it, and a shell-count pill, all placed by
 * RelativeLayout rules set once in init. setData fills the name, count and avatar from a
 * MineHeadModel, while the account line comes from the account manager at construction. onLayout
 * runs after the normal layout pass and moves the account text and copy link so that the pair is
 * centred as one group.
 */
package com.alvevel.spelling.me.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.alvevel.spelling.R
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.gsonparsemodel.MineHeadModel
import com.alvevel.spelling.ui.widget.ElevationHelper
import com.alvevel.spelling.ui.widget.base.MTextView
import com.alvevel.spelling.ui.widget.base.TitleSubTitleImageView
import com.alvevel.spelling.util.ClipboardUtil
import com.alvevel.spelling.util.Dimens
import com.alvevel.spelling.util.setPaddingEnd
import com.alvevel.spelling.util.setPaddingStart

class MineHeadView(context: Context, attrs: AttributeSet?, defStyle: Int) : TitleSubTitleImageView<MineHeadModel>(context, attrs, defStyle) {


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    val shellCountTVLP: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    val shellCountTV: MTextView = MTextView(context).withTextColor(R.color.main_orange).setTextSizeDp(14)
    val headImg: MineHeadImgView = MineHeadImgView(context)
    val copyAccount = createTextView()
    /**
     * Holds the last model passed to setData, and is kept even when that model is null.
     */
    var mineHeadModel: MineHeadModel? = null

    init {
        centerHorizontal()
        setBackgroundColor(Color.WHITE)
        imgLP.width = Dimens.screenSize.headImgSize()
        imgLP.height = Dimens.screenSize.headImgSize()
        title.setTextSizeDp(18).withTextColor(R.color.text_color_22).paint.isFakeBoldText = true
        titleLP.leftMargin = Dimens.screenSize.sidePadding()
        titleLP.addRule(RelativeLayout.BELOW, R.id.img)
        titleLP.topMargin = Dimens.screenSize.titleMargin()
        // The account number is read only here, so setData never changes this line.
        subTitle.text = context.getString(R.string.palfish_number, AppServices.getAccountManager().userId)
        subTitle.withTextColor(R.color.gray_99)
        subTitleLP.width = ViewGroup.LayoutParams.WRAP_CONTENT
        subTitleLP.addRule(RelativeLayout.BELOW, R.id.title)
        subTitleLP.topMargin = Dimens.screenSize.smallGap()

        shellCountTVLP.addRule(RelativeLayout.BELOW, R.id.subTitle)
        shellCountTVLP.addRule(RelativeLayout.CENTER_HORIZONTAL)
        shellCountTVLP.topMargin = Dimens.screenSize.shellCountTopMargin()
        shellCountTVLP.height = Dimens.screenSize.shellCountHeight()

        shellCountTV.withTextColor(R.color.white).setPaddingStart(Dimens.screenSize.iconGap()).setPaddingEnd(Dimens.screenSize.iconGap())
        shellCountTV.setCompoundDrawablesWithIntrinsicBounds(shellCountTV.resources.getDrawable(R.drawable.icon_seashell), null, null, null)
        shellCountTV.compoundDrawablePadding = Dimens.screenSize.iconGap()
        shellCountTV.gravity = Gravity.CENTER
        shellCountTV.background = shellCountTV.resources.getDrawable(R.drawable.bg_corner_ffaf00_14)

        addView(shellCountTV, shellCountTVLP)
        setPadding(Dimens.screenSize.sidePadding(), Dimens.screenSize.sidePadding(), Dimens.screenSize.sidePadding(), Dimens.screenSize
                .sidePadding())

        //用圆形头像替换默认图片
        removeView(img)
        ElevationHelper(this).setCornerRadiusDp(40).setElevation(6).setOutlineRadiusPx(4)
        // The replacement view takes the id R.id.img, so titleLP's BELOW rule, which refers to
        // that id, still anchors the title under the avatar.
        headImg.id = R.id.img
        addView(headImg, imgLP)

        // imgLP is the same object now attached to headImg, so a rule added after addView still
        // applies at the next layout.
        imgLP.addRule(RelativeLayout.CENTER_HORIZONTAL)

        val copyAccountLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(copyAccount, copyAccountLP)
        copyAccountLP.addRule(RelativeLayout.RIGHT_OF, R.id.subTitle)
        copyAccountLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.subTitle)

        copyAccount.withText("复制")
                .setTextSizeDp(14)
                .withTextColor(R.color.blue_new)
                .setOnClickListener {
                    // Copies the userId read from the account manager at click time, not the text
                    // shown in subTitle.
                    ClipboardUtil.copyToClipboard(context, AppServices.getAccountManager().userId.toString())
                }
    }

    /**
     * An empty or null age shows only the name; otherwise the name and age are joined by a space,
     * for example "name 7".
     */
    fun setNameAndAge(age: String?, name: String?) {
        if (TextUtils.isEmpty(age))
            title.text = name
        else
            title.text = "$name $age"

    }

    /**
     * Centres subTitle and copyAccount as one group. For example, a width of 1000, a subTitle of
     * 300, a copyAccount of 100 and a gap of 20 give a total of 420 and a start of 290, so
     * subTitle spans 290–590 and copyAccount starts at 610. Vertical positions come from the super
     * pass, and copyAccount keeps its bottom edge.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val total = subTitle.measuredWidth + copyAccount.measuredWidth + Dimens.screenSize.smallGap()
        val pandding = (measuredWidth / 2f - total / 2f).toInt()
        subTitle.layout(pandding, subTitle.top, subTitle.measuredWidth + pandding, subTitle.bottom)
        val start = subTitle.right + Dimens.screenSize.smallGap()
        val bottom = copyAccount.bottom
        copyAccount.layout(start, bottom - copyAccount.measuredHeight, copyAccount.measuredWidth + start, bottom)
    }

    /**
     * A null model is stored, but the shown name, count and avatar stay as they were.
     */
    override fun setData(data: MineHeadModel?) {
        this.mineHeadModel = data
        if (data != null) {
            setNameAndAge(data.age, data.nickname)
            shellCountTV.text = data.total
            AppServices.getImageService().displayImage(data.avatar, headImg)
        }
    }

}
