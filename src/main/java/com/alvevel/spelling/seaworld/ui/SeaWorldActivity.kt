/*
 * Shows the sea-world page: a navigator title carrying the achievement unlock count, an animated
 * group of fish, and links to the commodity topic list. initData sets the title, asks FishManager
 * to load its random list and wires the link views. Bus events that reach onEventMainThread then
 * toggle the empty-list hint, repopulate the fish and refresh the title. The fish animations in
 * vgAnim follow the activity lifecycle: resumed in onResume, paused in onPause and cancelled in
 * onDestroy.
 */
package com.alvevel.spelling.seaworld.ui

import android.app.Activity
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alvevel.spelling.R
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.seaworld.animation.FishManager
import com.alvevel.spelling.ui.widget.NavigatorBarV2
import com.alvevel.spelling.user.achievement.data.AchievementManager
import com.alvevel.spelling.user.achievement.ui.CommodityTopicListActivity
import com.alvevel.spelling.util.Dimens
import com.alvevel.spelling.util.tracking.ClickTracker
import com.opensource.svgaplayer.SVGAImageView
import com.obvalia.utils.EnumHolder

class SeaWorldActivity : BaseActivity() {


    /**
     * Assigned in initData; because it is lateinit, reading it before then throws.
     */
    lateinit var mRandomCommodityManager: FishManager

    companion object {

        val pageDelay = 200L

        @JvmStatic
        fun start(activity: Activity) {
            val i = Intent(activity, SeaWorldActivity::class.java)
            activity.startActivity(i)
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_sea_world

    override fun isAvailable(): Boolean = true

    override fun initListeners() {
    }

    override fun initViews() {
        bindViews()
    }

    override fun initData() {
        ensureLoadingDialog()
        mRandomCommodityManager = FishManager.getInstance()
        mRandomCommodityManager.loadRandomList()

        // Skipped while the screen width is still zero, which leaves the layout's own height. For
        // example, a width of 1080 gives 1080 / 750 * 500 = 720 pixels.
        if (Dimens.screenWidth != 0) {
            // Scale the animation height to keep its 750:500 ratio
            val fishView = findViewById<SVGAImageView>(R.id.svgaIV)
            val lp = fishView.layoutParams
            lp?.height = (Dimens.screenWidth / 750f * 500).toInt()
        }

        // Both link views share this listener, so each opens the same topic list for the current
        // user id.
        val linkClick = View.OnClickListener {
            CommodityTopicListActivity.start(this, AppServices.getAccountManager().getUserId())
        }

        findViewById<TextView>(R.id.saveHint).setOnClickListener {
            ClickTracker.trackTagClick(this,"解救更多海洋生物")
            linkClick.onClick(findViewById(R.id.saveHint))
        }

        findViewById<ImageView>(R.id.imgFish).setOnClickListener {
            ClickTracker.trackTagClick(this,"点击右侧小鱼")
            linkClick.onClick(findViewById(R.id.imgFish))
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<AnimViewGroup>(R.id.vgAnim).resumeAll()
    }

    override fun onPause() {
        super.onPause()
        findViewById<AnimViewGroup>(R.id.vgAnim).pauseAll()
    }

    /**
     * Rebuilds the whole title on each call, so repeated events never stack counts. The count is
     * appended only when it is nonzero, and in the smaller subtitle size; with 3 unlocks the title
     * reads the page name followed by "(3)".
     */
    fun ensureLoadingDialog() {
        val titleBuilder = SpannableStringBuilder()
                .append("海底世界 ", AbsoluteSizeSpan(Dimens.ScreenSize.titleSize), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        if (AchievementManager.getInstance().achieveUnlockCount != 0) {
            titleBuilder.append("(" + AchievementManager.getInstance().achieveUnlockCount + ")"
                    , AbsoluteSizeSpan(Dimens.ScreenSize.subTitleSize),  Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        findViewById<NavigatorBarV2>(R.id.navigator).textTitle.text = titleBuilder
    }

    override fun onEventMainThread(event: EnumHolder) {
        super.onEventMainThread(event)
        // An empty list shows the hint layout, and clicking it opens the topic list; otherwise the
        // hint is hidden. The fish are repopulated in both cases.
        if (event.type == FishManager.ListEvent.kRandomListUpdate) {
            val commodityManager = FishManager.getInstance()
            if (commodityManager.count == 0) {
                findViewById<ConstraintLayout>(R.id.noFishHintWord).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.noFishHintWord).setOnClickListener {
                    CommodityTopicListActivity.start(this, AppServices.getAccountManager().getUserId())
                    ClickTracker.trackTagClick(this,"点击快去解救他们吧")
                }
            } else {
                findViewById<ConstraintLayout>(R.id.noFishHintWord).visibility = View.GONE
            }
            bindViews()
        } else if (event.type == AchievementManager.ExpEventType.ExpChanged) {
            ensureLoadingDialog()
        }

        // This check sits outside the chain above, and kAchUpdate refreshes the title just as
        // ExpChanged does.
        if (event.type == AchievementManager.ExpEventType.kAchUpdate) {
            ensureLoadingDialog()
        }
    }

    override fun getTag(): String = "Seaworld_Page"

    override fun onDestroy() {
        super.onDestroy()
        findViewById<AnimViewGroup>(R.id.vgAnim)!!.cancelAll()
    }

    private fun bindViews() {
        findViewById<AnimViewGroup>(R.id.vgAnim)!!.populateFish()
    }

}
