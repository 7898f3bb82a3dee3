package com.alvevel.spelling.app.notify;

import com.obvalia.network.HttpTask;

/**
 * Callback that loads the fetched items into the manager. manager must be set before the task
 * finishes.
 */
class FunctionNotifyManager$1 implements HttpTask.TaskCallback {
    FunctionNotifyManager manager;

    @Override
    public void onTaskFinished(HttpTask task) {
        // A failed request leaves the stored items and files unchanged.
        if (task.response.success && task.response.data.optJSONObject("ent") != null) {
            manager.clientItems.parseItems(task.response.data.optJSONObject("ent"));
            // Always records a "me" entry with time 1 after the reload, updating or adding it.
            manager.clientItems.updateTime("me", 1);
            manager.saveJson(manager.getServerFilePath(), manager.clientItems.toJson());
            manager.notifyRedPointUpdate();
        }
    }
}
