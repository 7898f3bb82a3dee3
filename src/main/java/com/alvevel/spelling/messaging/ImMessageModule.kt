package com.alvevel.spelling.messaging

import android.app.Activity
import cn.cydevex.callback.RefreshCallback
import com.alvevel.spelling.im.message.MessageListActivity
import com.obvalia.log.ParamMap
import com.obvalia.route.Router

class ImMessageModule : RefreshCallback {
    class MessageRouteHandler(activityClass: Class<out Activity>) : Router.RouteHandler(activityClass) {
        /**
         * Always opens the message list and reports the route as handled. Params are ignored.
         */
        override fun handle(activity: Activity, param: ParamMap): Boolean {
            MessageListActivity.start(activity)
            return true
        }
    }

    /**
     * Every refresh registers "/im/messages" again with a new handler.
     */
    override fun onRefresh() {
        registerMessageRoute()
    }

    private fun registerMessageRoute() {
        Router.getInstance().addRoute("/im/messages", MessageRouteHandler(MessageListActivity::class.java))
    }
}
