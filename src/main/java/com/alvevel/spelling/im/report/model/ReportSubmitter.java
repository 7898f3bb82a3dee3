/*
 * Sends a user's report about a message to the server and passes the result to an optional
 * callback. The body holds the message id, the chosen reason type and the reason text, and the
 * report type picks the path.
 */
package com.alvevel.spelling.im.report.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.HttpTask;

public class ReportSubmitter {

    public static void submitReport(final long msgId,
                                    int tipoffType,
                                    String reason,
                                    @ReportType int type,
                                    final ReportSubmitCallback callback) {
        String path = "";
        JSONObject data = new JSONObject();
        try {
            data.put("msgId", msgId);
            // The same id is sent under both msgId and groupId.
            data.put("groupId", msgId);
            data.put("tipoffType", tipoffType);
            data.put("tipoffContent", reason);
        } catch (JSONException e) {
        }

        // Type 2 posts to the message shield path and type 1 to the group report path.
        if (type == 2) {
            path = "/im/msg/shield/create";
        } else if (type == 1) {
            path = "/im/group/tipoff/create";
        }

        ServerApi.post(path, data, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                // Either way the callback may be null; on failure it gets the server's error
                // message.
                if (task.response.success) {
                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) {
                        callback.onFailure(task.response.errorMessage());
                    }
                }
            }
        });
    }

    public interface ReportSubmitCallback {
        void onSuccess();

        void onFailure(String msg);
    }
}
