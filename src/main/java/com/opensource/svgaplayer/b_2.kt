package com.opensource.svgaplayer

import android.graphics.Canvas
import android.widget.ImageView

/**
 * cn：SVGA 矢量数据绘制器
 * en：SVGA vector drawer
 */
open class b_2(private val videoItem: n) {

    /**
     * Inner, so each entry keeps a reference to its enclosing b_2.
     */
    inner class a_2(private val b: String?, private val frameEntity: t) {
        fun a(): String? = b

        fun b(): t = frameEntity
    }

    /**
     * cn：全局缩放比例
     * en：Scale ratio of view
     */
    private val a: u = u()

    fun b(): n = videoItem

    fun a(): u = a

    /**
     * cn：根据帧数获取需要绘制的内容列表
     * en：Get the entries need to draw by given frameIndex
     * @param frameIndex cn：帧索引 en：index of frame
     */
    fun a(frameIndex: Int): List<a_2> {
        // A negative index yields an empty list. Sprites with no frame at this index are dropped.
        return videoItem.e().mapNotNull { sprite ->
            if (frameIndex >= 0 && frameIndex < sprite.b().size) {

                val frame = sprite.b()[frameIndex]
                // a() 不大于 0 的帧不绘制
                if (frame.a() <= 0.0) {
                    return@mapNotNull null
                }
                a_2(sprite.a(), frame)
            } else {
                return@mapNotNull null
            }
        }
    }

    /**
     * Here only the scale is refreshed and frameIndex has no effect; overriding classes can do the
     * drawing.
     */
    open fun a(canvas: Canvas, frameIndex: Int, scaleType: ImageView.ScaleType) {
        a(canvas, scaleType)
    }

    open fun a(canvas: Canvas, scaleType: ImageView.ScaleType) {
        // Recomputed on every draw, so a new canvas size or scale type takes effect at once.
        a.a(canvas.width, canvas.height, videoItem.b().a().toFloat(), videoItem.b().b().toFloat(), scaleType)
    }

}
