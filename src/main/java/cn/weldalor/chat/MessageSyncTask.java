/*
 * Pulls new messages from the server in pages, collects them, and calls back once the last page
 * arrives. Only one request is in flight at a time, and a sync asked for during a request is run
 * once it completes. Each response may also carry group and user data, which updates the group and
 * member caches. cancel drops the request and the callback, so results that arrive later are not
 * delivered.
 */
package cn.weldalor.chat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.weldalor.chat.group.GroupManager;
import cn.weldalor.network.RequestManager;
import com.obvalia.account.UserAccount;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.Logger;

/**
 * 拉取消息
 *
 */
public class MessageSyncTask {
    /**
     * Non-null while a request is in flight. The completion callback clears it before handling the
     * response.
     */
    private HttpTask request;
    /**
     * Set when startSync is called during a request. Any number of such calls collapse into one
     * follow-up sync.
     */
    private boolean waitingRequest;

    private ArrayList<ChatMessage2> messages = new ArrayList<>();

    /**
     * Highest server msgid seen. It is never reset, so it carries over between syncs.
     */
    private long latestMsgId;

    private SyncCallback callback;

    public interface SyncCallback {
        void onSynced(long latestMsgId, Collection<ChatMessage2> messages, long maxRecordMsgId);
    }

    public MessageSyncTask(SyncCallback callback) {
        this.callback = callback;
    }

    public void startSync() {
        Logger.info("mIsWaitingRequest: " + waitingRequest);
        // Runs only with a positive getUserId() value.
        if (UserAccount.getInstance().getUserId() > 0 && !waitingRequest) {
            if (request != null) {
                waitingRequest = true;
            } else {
                requestMessages(0, 0);
            }
        }
    }

    private void requestMessages(long beginMsgId, long endMsgId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("max_msgid", ChatManager.getInstance().getMaxMessageId());
            jsonObject.put("bmsgid", beginMsgId);
            jsonObject.put("emsgid", endMsgId);
            // beenget tells the server how many messages this round has already collected, across
            // the pages.
            jsonObject.put("beenget", messages.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request = RequestManager.getInstance().postRequest("/im/sync_msgs", jsonObject, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                request = null;
                handleResponse(task.response);
            }
        });
    }

    private void handleResponse(NetworkClient.HttpResult response) {
        if (response.success) {
            JSONObject entObj = response.data.optJSONObject("ent");
            if (entObj != null) {
                JSONArray jsonArray = entObj.optJSONArray("msgs");
                if (jsonArray != null) {
                    parseMessages(jsonArray);
                }
                // While the server reports more pages, it supplies the next range and messages
                // keep piling up. The callback waits for the final page.
                if (entObj.optBoolean("more")) {
                    requestMessages(entObj.optLong("bmsgid"), entObj.optLong("emsgid"));
                } else {
                    // finishSync can start a follow-up request before the group and user data
                    // below are applied.
                    finishSync(true, entObj.optLong("max_record_msgid"));
                }
            } else {
                finishSync(false, 0);
            }
            JSONObject extObj = response.data.optJSONObject("ext");
            if (extObj != null) {
                JSONArray groups = extObj.optJSONArray("groups");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i ++) {
                        JSONObject group = groups.optJSONObject(i);
                        if (group != null) {
                            GroupManager.getInstance().updateGroup(group);
                        }
                    }
                }
                JSONArray users = extObj.optJSONArray("users");
                if (users != null) {
                    for (int i = 0; i < users.length(); i ++) {
                        JSONObject user = users.optJSONObject(i);
                        if (user != null) {
                            UserInfo member = new UserInfo().parseJson(user);
                            MemberInfoManager.getInstance().updateMember(member, true);
                        }
                    }
                }
            }
        } else {
            finishSync(false, 0);
        }
    }

    private void finishSync(boolean success, long maxRecordMsgId) {
        Logger.info("succ: " + success + ", mIsWaitingRequest: " + waitingRequest);
        // The callback fires on success when messages arrived or when latestMsgId is above 0.
        // Because latestMsgId persists, a later sync that gets no messages still calls back with
        // an empty list.
        if (success && (latestMsgId > 0 || !messages.isEmpty())) {
            ArrayList<ChatMessage2> messages = new ArrayList<>(this.messages);
            // Calls back with a copy in reverse order of arrival, so clearing the field list below
            // does not affect it.
            Collections.reverse(messages);
            if (callback != null) {
                callback.onSynced(latestMsgId, messages, maxRecordMsgId);
            }
        }
        messages.clear();
        if (waitingRequest) {
            waitingRequest = false;
            requestMessages(0, 0);
        }
    }

    private void parseMessages(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                // latestMsgId is raised even for entries that parse rejects.
                latestMsgId = Math.max(latestMsgId, jsonObject.optLong("msgid"));
                ChatMessage2 message = ChatMessage2.parse(jsonObject);
                if (message != null) {
                    messages.add(message);
                }
            }
        }
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }

        // With the callback null, finishSync delivers nothing.
        callback = null;
    }
}
