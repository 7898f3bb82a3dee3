/*
 * Shows a course cover card. Each constructor inflates the same layout and gives the cover 20dp
 * rounded corners. Each also sets the cover height from the screen width. bindCourse shows or
 * hides the "all" label and loads the cover image, and setData feeds it the fields of a
 * SpellingBean.
 */
package com.alvevel.spelling.recite

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import cn.cydevex.media.AndroidUtils
import com.alvevel.spelling.R
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.base.SpellingBean
import com.alvevel.spelling.ui.widget.CornerImageView
import com.alvevel.spelling.util.Dimens

class HomeCourseView : RelativeLayout {
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_home_course, this)
        // 20dp converted to pixels for this context is used for all four corners alike.
        val pixel: Int = AndroidUtils.dpToPx(20f, context)
        val mImgCourse: CornerImageView = findViewById(R.id.imgCourse)
        mImgCourse.setCornerRadii(pixel, pixel, pixel, pixel)
        // With an unknown screen width of 0, the height from the layout XML is kept.
        if (Dimens.screenWidth == 0) {
            return
        }
        // Keep the cover at a 335:210 aspect ratio of the screen width
        findViewById<CornerImageView>(R.id.imgCourse).layoutParams.height = (Dimens.screenWidth / 335f * 210).toInt()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_home_course, this)
        val pixel: Int = AndroidUtils.dpToPx(20f, context)
        val mImgCourse: CornerImageView = findViewById(R.id.imgCourse)
        mImgCourse.setCornerRadii(pixel, pixel, pixel, pixel)
        if (Dimens.screenWidth == 0) {
            return
        }
        // For a screen width of 1080 the height is 1080 / 335f * 210 ≈ 677.01, truncated to 677.
        findViewById<CornerImageView>(R.id.imgCourse).layoutParams.height = (Dimens.screenWidth / 335f * 210).toInt()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        View.inflate(context, R.layout.view_home_course, this)
        val pixel: Int = AndroidUtils.dpToPx(20f, context)
        val mImgCourse: CornerImageView = findViewById(R.id.imgCourse)
        mImgCourse.setCornerRadii(pixel, pixel, pixel, pixel)
        if (Dimens.screenWidth == 0) {
            return
        }
        // Dividing by 335f keeps the fraction; integer division would give 1080 / 335 = 3 and a
        // height of 630.
        findViewById<CornerImageView>(R.id.imgCourse).layoutParams.height = (Dimens.screenWidth / 335f * 210).toInt()
    }

    fun bindCourse(courseUrl: String, courseRoute: String, allRoute: String) {
        // Only the visibility of textAll depends on allRoute: empty hides it, anything else shows
        // it.
        if (TextUtils.isEmpty(allRoute)) {
            findViewById<TextView>(R.id.textAll).visibility = GONE

        } else {
            findViewById<TextView>(R.id.textAll).visibility = VISIBLE
        }


        // The cover image is loaded through the app's image service into imgCourse.
        AppServices.getImageService().displayImage(courseUrl, findViewById<CornerImageView>(R.id.imgCourse))
    }

    fun setData(cardModel: SpellingBean) {
        // Maps mCoverNew to the cover image, url to courseRoute and buttonUrl to allRoute, which
        // decides whether the label shows.
        bindCourse(cardModel.mCoverNew, cardModel.url, cardModel.buttonUrl)
    }
}
