/*
 * Covers the screen with a dark mask that leaves a round hole over ancherView, and only lets
 * presses inside the anchor's bounds through. The constructor inflates layout_course_guide and
 * starts an endless swinging animation on its finger view. onLayout puts the fake view at the
 * bottom, centered under the anchor, and onDraw cuts the hole. Callers must set ancherView, or no
 * mask is drawn and every press is swallowed. actionListener hears 1 when setCoverGone hides the
 * mask, and 2 when an unhandled press inside the anchor hides it.
 */
package com.alvevel.spelling.activity.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout

import cn.cydevex.media.AndroidUtils

import com.alvevel.spelling.R
import com.alvevel.spelling.util.Dimens

class CourseGuideRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // 已隐藏时返回 false，否则隐藏并回调 1
    val setCoverGone: () -> Boolean = {
        if (visibility == GONE) {
            false
        } else {
            visibility = GONE
            actionListener?.invoke(1)
            true
        }
    }
    /**
     * rect, rectF and path are reused on every onDraw rather than allocated per frame.
     */
    val rect = Rect()
    val rectF = RectF()
    val path = Path()
    // 回调参数：1 关闭遮罩，2 点击锚视图
    var actionListener:((Int) -> Unit)? = null
    /**
     * Position of the last ACTION_DOWN, in this view's coordinates.
     */
    var downX: Float = 0f
    var downY: Float = 0f

    // 锚点
    var ancherView: View? = null

    val ancherPostions = IntArray(2)
    /**
     * Hides without checking the current visibility and reports 2; dispatchTouchEvent calls it
     * only when no child took the press.
     */
    val ancherViewClicked: () -> Unit = {
        visibility = GONE
        actionListener?.invoke(2)
    }
    /**
     * Returns null when no anchor is set. Otherwise it returns a new rect placed at the anchor's
     * screen position, with the status bar height taken off y. Example: screen top 300, bar 60,
     * drawing rect 200x100 gives top 240, bottom 340.
     */
    val getAncherViewRect: () -> Rect? = {
        ancherView?.let {v ->
            val rect = Rect()
            val positions = IntArray(2)
            val left: Int
            val top: Int
            v.getLocationOnScreen(positions)
            left = positions.get(0)
            top = positions.get(1) - AndroidUtils.getStatusBarHeight(context)
            v.getDrawingRect(rect)
            rect.offsetTo(left, top)
            rect
        }
    }
    var touchSlop: Int = 0
    private val courseWelcomeFinger: View get() = findViewById(R.id.courseWelcomeFinger)
    private val courseWelcomeFake: View get() = findViewById(R.id.courseWelcomeFake)

    init {
        View.inflate(context, R.layout.layout_course_guide, this)
        // A ViewGroup skips onDraw by default; this turns it on so the mask gets painted.
        setWillNotDraw(false)
        bgPaint.color = resources.getColor(R.color.c_cc000000)
        val dashWidth = Dimens.dp20().toFloat()
        val pathEffect = DashPathEffect(floatArrayOf(dashWidth, dashWidth), 0f)
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // Posted to run later on the UI thread. Both animators reverse forever under one 500 ms
        // duration, so the finger swings between leftSwingX and rightSwingX while bobbing up by
        // dp20.
        courseWelcomeFinger.post({
            //设置动画
            val animatorX = ObjectAnimator.ofFloat(courseWelcomeFinger, "translationX", Dimens.leftSwingX().toFloat(), Dimens.rightSwingX().toFloat())
            //循环模式
            animatorX?.repeatMode = ValueAnimator.REVERSE
            animatorX?.repeatCount = ValueAnimator.INFINITE
            val animatorY = ObjectAnimator.ofFloat(courseWelcomeFinger, "translationY", -Dimens.dp20().toFloat(), 0f)
            animatorY?.repeatMode = ValueAnimator.REVERSE
            animatorY?.repeatCount = ValueAnimator.INFINITE
            val set = AnimatorSet()
            set?.duration = 500
            set?.playTogether(animatorX, animatorY)
            set?.start()
        })
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        ancherView?.let { guideView ->
            guideView.getLocationOnScreen(ancherPostions)
            val left: Int
            val top: Int
            left = ancherPostions.get(0)
            top = ancherPostions.get(1) - AndroidUtils.getStatusBarHeight(context)
            rect.setEmpty()
            guideView.getDrawingRect(rect)
            rect.offsetTo(left, top)
            val centerX = rect.left + rect.width() / 2f
            val centerY = rect.top + rect.height() / 2f
            // 圆弧半径
            val radius = Dimens.arcRadius().toFloat()
            rectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
            canvas?.let {
                it.save()
                path.reset()
                // 左上角顺时针绘制
                path.moveTo(0f, 0f)
                path.lineTo(it.width.toFloat(), 0f)
                path.lineTo(it.width.toFloat(), it.height.toFloat())
                path.lineTo(rect.right - rect.width() / 2f, it.height.toFloat())
                // A -359 sweep goes the opposite way almost all round, so under the default
                // winding fill the circle cancels out and stays unpainted.
                path.arcTo(rectF, 90f, -359f, false)
                path.lineTo(0f, it.height.toFloat())
                path.close()

                it.clipPath(path)
                // 遮罩填充
               it.drawPath(path, bgPaint)
                it.restore()
            }
        }
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        ancherView?.let {
            val ancherViewLeft = it.left
            val ancherViewHeight = it.height
            val fakeTop = measuredHeight - ancherViewHeight
            // Uses the anchor's left within its own parent. Example: left 100, width 200 gives
            // fakeX 200; a fake 80 wide then spans 160 to 240, with its bottom on this layout's
            // bottom.
            val fakeX = ancherViewLeft.toFloat() + it.measuredWidth / 2f
            val fakeY = measuredHeight - it.measuredHeight / 2f
            val fakeHalfWidth = courseWelcomeFake.measuredWidth / 2f
            val fakeHalfHeight = courseWelcomeFake.measuredHeight / 2f
            courseWelcomeFake.layout((fakeX - fakeHalfWidth).toInt(), measuredHeight - courseWelcomeFake.measuredHeight, (fakeX + fakeHalfWidth).toInt(), measuredHeight)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.dispatchTouchEvent(ev)
        when (ev.action) {
            // Only ACTION_DOWN is filtered; later events of the gesture go through the normal
            // dispatch.
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                if (containsTouch(downX, downY, getAncherViewRect())) {
                    // If no child consumes the press, the mask hides. Returning false then lets
                    // the press reach views beneath.
                    val superResult = super.dispatchTouchEvent(ev)
                    if (!superResult){
                        ancherViewClicked()
                    }
                    return superResult
                } else {
                    // Presses outside the anchor are consumed here, so nothing under the mask
                    // receives them.
                    return true
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    fun containsTouch(touchX: Float, touchY: Float, ancherRect: Rect?): Boolean {
        // With no anchor rect every press counts as outside. Float coordinates are truncated to
        // ints before the bounds check.
        ancherRect?:return false
        return ancherRect.contains(touchX.toInt(), touchY.toInt())
    }
}
