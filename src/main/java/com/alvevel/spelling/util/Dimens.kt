package com.alvevel.spelling.util

import android.content.res.Resources

/**
 * Sizes in pixels for the app's views, from the display's density. screenWidth is 0 until
 * initScreenSize (application start) or ScreenSize.refresh has read the display.
 */
object Dimens {

    @JvmStatic
    var screenWidth = 0
        private set

    @JvmField
    val screenSize = ScreenSize

    @JvmStatic
    fun initScreenSize() {
        ScreenSize.refresh()
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    @JvmStatic
    fun dp20() = dpToPx(20)

    // The course guide's finger swings between these two x offsets.
    @JvmStatic
    fun leftSwingX() = -dpToPx(20)

    @JvmStatic
    fun rightSwingX() = dpToPx(20)

    // Radius of the hole the course guide cuts around its anchor.
    @JvmStatic
    fun arcRadius() = dpToPx(48)

    object ScreenSize {

        // Text sizes in pixels, for AbsoluteSizeSpan.
        @JvmStatic
        val titleSize: Int
            get() = (18 * Resources.getSystem().displayMetrics.scaledDensity + 0.5f).toInt()

        @JvmStatic
        val subTitleSize: Int
            get() = (12 * Resources.getSystem().displayMetrics.scaledDensity + 0.5f).toInt()

        @JvmStatic
        fun refresh() {
            screenWidth = Resources.getSystem().displayMetrics.widthPixels
        }

        @JvmStatic
        fun getIndicatorSize() = dpToPx(6)

        @JvmStatic
        fun defaultCornerRadius(): Float = dpToPx(8).toFloat()

        @JvmStatic
        fun defaultPadding() = dpToPx(16)

        @JvmStatic
        fun waitingPadding() = dpToPx(24)

        @JvmStatic
        fun dividerHeight() = dpToPx(1)

        // Pull-to-refresh heads and feet are whole multiples of this height.
        @JvmStatic
        fun unitHeight() = dpToPx(20)

        @JvmStatic
        fun itemMargin() = dpToPx(12)

        @JvmStatic
        fun itemHeight() = dpToPx(56)

        @JvmStatic
        fun sidePadding() = dpToPx(16)

        @JvmStatic
        fun imgSize() = dpToPx(24)

        @JvmStatic
        fun titleMargin() = dpToPx(12)

        @JvmStatic
        fun strokeWidth() = dpToPx(2)

        @JvmStatic
        fun paddingAll() = dpToPx(2)

        @JvmStatic
        fun headImgSize() = dpToPx(64)

        @JvmStatic
        fun smallGap() = dpToPx(4)

        @JvmStatic
        fun shellCountTopMargin() = dpToPx(8)

        @JvmStatic
        fun shellCountHeight() = dpToPx(24)

        @JvmStatic
        fun iconGap() = dpToPx(6)
    }
}
