/*
 * Registers the app's IM routes with the shared Router each time a refresh is signaled. Each route
 * maps a path to a handler that starts the matching activity from the calling activity, carrying
 * over values read from the route's ParamMap. Every handler returns true from handle.
 */
package com.alvevel.spelling.messaging

import android.app.Activity
import android.content.Intent
import cn.cydevex.callback.RefreshCallback
import com.alvevel.spelling.im.comment.PodcastCommentActivity
import com.alvevel.spelling.im.message.MessageListActivity
import com.alvevel.spelling.im.message.SearchMessageActivity
import com.alvevel.spelling.im.message.chat.AtMemberListActivity
import com.obvalia.log.ParamMap
import com.obvalia.route.Router
import java.io.Serializable

class ImMessageModule : RefreshCallback {
    /**
     * This handler ignores param and always opens the message list through
     * MessageListActivity.start, whatever activity class it was built with.
     */
    class MessageRouteHandler(activityClass: Class<out Activity>) : Router.RouteHandler(activityClass) {
        override fun handle(activity: Activity, param: ParamMap): Boolean {
            MessageListActivity.start(activity)
            return true
        }
    }

    /**
     * Every refresh registers the IM routes again with new handlers.
     */
    override fun onRefresh() {
        registerMessageRoute()
    }

    private fun registerMessageRoute() {
        Router.getInstance().addRoute("/im/messages", MessageRouteHandler(MessageListActivity::class.java))
        // The chat-list search, the notice list (with the notice chat under "chat_info") and the
        // group member picker for @ (group id in the path, result under "request_code").
        Router.getInstance().addRoute("/im/messages/search", object : Router.RouteHandler(SearchMessageActivity::class.java) {
            override fun handle(activity: Activity, param: ParamMap): Boolean {
                activity.startActivity(Intent(activity, SearchMessageActivity::class.java))
                return true
            }
        })
        Router.getInstance().addRoute("/im/messages/notice", object : Router.RouteHandler(PodcastCommentActivity::class.java) {
            override fun handle(activity: Activity, param: ParamMap): Boolean {
                val intent = Intent(activity, PodcastCommentActivity::class.java)
                (param.get("chat_info") as Serializable?)?.let { intent.putExtra("chat_info", it) }
                activity.startActivity(intent)
                return true
            }
        })
        Router.getInstance().addRoute("/im/chat/group/at_list/:group_id", object : Router.RouteHandler(AtMemberListActivity::class.java) {
            override fun handle(activity: Activity, param: ParamMap): Boolean {
                // group_id is read as a long from the path segment. The picker's result comes back
                // to the calling activity's onActivityResult under the given request code.
                activity.startActivityForResult(Intent(activity, AtMemberListActivity::class.java)
                    .putExtra("group_id", param.getLong("group_id")), param.getInt("request_code"))
                return true
            }
        })
    }
}
