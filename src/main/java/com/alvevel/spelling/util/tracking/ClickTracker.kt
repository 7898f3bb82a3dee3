/*
 * Sends click events to EventAgent, using a view's Taggable context as the event id and a
 * caller-supplied tag as an extra. setTrackedClickListener and trackViewClick both resolve the
 * context to Taggable and pass through trackTagClick to trackEvent. When the context is not
 * Taggable, nothing is recorded.
 */
package com.alvevel.spelling.util.tracking

import android.text.TextUtils
import android.view.View
import cn.cydevex.autoclick.AutoClick
import com.alvevel.spelling.app.AppController
import com.analytics.agent.EventAgent
import com.obvalia.statistics.ReportBridge

object ClickTracker {
    @JvmStatic
    fun trackEvent(eventId: String?, tag: String?) {
        // A null or empty tag sends the event alone. Otherwise the tag goes in a "tag" map and is
        // also passed to ReportBridge.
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

    @JvmStatic
    fun setTrackedClickListener(view: View, tag: String?, block: () -> Unit) {
        view.setOnClickListener(object : View.OnClickListener {
            @AutoClick
            override fun onClick(v: View) {
                // The block runs first, and it runs even when no event ends up recorded.
                block()
                // The listener's owner view, not the clicked one, supplies the context
                val taggable = view.context as? Taggable
                taggable?.let {
                    trackTagClick(it, tag)
                }
            }
        })
    }

    @JvmStatic
    fun trackViewClick(view: View, tag: String?) {
        val taggable = view.context as? Taggable
        taggable?.let {
            trackTagClick(it, tag)
        }
    }

    @JvmStatic
    fun trackTagClick(taggable: Taggable, tag: String?) {
        trackEvent(taggable.getTag(), tag)
    }
}
