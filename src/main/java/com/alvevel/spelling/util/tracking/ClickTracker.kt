package com.alvevel.spelling.util.tracking

import android.text.TextUtils
import android.view.View
import cn.cydevex.autoclick.AutoClick
import com.alvevel.spelling.app.AppController
import com.stat.event.EventAgent
import com.obvalia.statistics.ReportBridge

fun trackEvent(eventId: String?, tag: String?) {
    // Null or empty tag sends a plain event and skips ReportBridge.
    if (TextUtils.isEmpty(tag)) {
        EventAgent.onEvent(AppController.instance().application, eventId)
    } else {
        EventAgent.onEvent(
            AppController.instance().application, eventId,
            mapOf("tag" to tag)
        )
        ReportBridge.report(eventId, tag)
    }
}

fun View.setTrackedClickListener(tag: String?, block: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        @AutoClick
        override fun onClick(v: View) {
            // The click action runs before tracking, even when no event is reported.
            block()
            // The listener's owner view, not the clicked one, supplies the context
            val taggable = this@setTrackedClickListener.context as? Taggable
            taggable?.let {
                it.trackTagClick(tag)
            }
        }
    })
}

fun View.trackViewClick(tag: String?) {
    // Does nothing unless the view's context itself implements Taggable.
    val taggable = context as? Taggable
    taggable?.let {
        it.trackTagClick(tag)
    }
}

fun Taggable.trackTagClick(tag: String?) {
    trackEvent(getTag(), tag)
}
