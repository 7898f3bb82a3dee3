/*
 * Keeps the current account's group join requests keyed by askId, persisted to a per-account GBK
 * JSON file and refreshed from the server. getInstance reloads from disk whenever the
 * account-specific path differs from the one last loaded, so switching accounts swaps the list.
 * requestList replaces the whole list with the server's copy. Every change goes through
 * scheduleSave, which merges changes into one posted save followed by listener notification.
 */
package cn.weldalor.chat.group;

import android.os.Handler;

import cn.weldalor.network.RequestManager;

import com.obvalia.account.UserAccount;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupApplyMessageManager {

    public interface ApplyListener {

        void onUpdated(long time);
    }

    /**
     * Guarded by lock, which covers both creation and the account-change reload in getInstance.
     */
    private static GroupApplyMessageManager instance;

    private final static Object lock = new Object();

    private final HashMap<Long, GroupApplyMessage> messages = new HashMap<>();
    private final CopyOnWriteArrayList<ApplyListener> listeners = new CopyOnWriteArrayList<>();
    private Handler handler;
    private boolean savePending;
    private boolean requesting = false;
    /**
     * Path of the per-account file chosen at the last load; save() always writes here, even when
     * the data came from the default file.
     */
    private String loadedPath;

    public static GroupApplyMessageManager getInstance() {
        synchronized (lock) {
            if (null == instance) {
                instance = new GroupApplyMessageManager();
            } else if (!instance.getUserFilePath().equals(instance.loadedPath)) {
                instance.messages.clear();
                instance.load();
            }
        }

        return instance;
    }

    private GroupApplyMessageManager() {

        // Binds to the Looper of the thread that first calls getInstance; posted saves and
        // notifications then run there.
        handler = new Handler();

        load();

    }

    private void loadFile(String file) {
        JSONObject object = FileUtils.readJsonObject(new File(file), "GBK");
        if (null == object) {
            return;
        }

        JSONArray array = object.optJSONArray("messages");

        if (null == array) {
            return;
        }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            if (null == item) {
                continue;
            }

            GroupApplyMessage msg = new GroupApplyMessage().fromJson(item);
            // A repeated askId overwrites the earlier entry.
            messages.put(msg.getAskId(), msg);
        }
    }

    private void load() {
        loadedPath = getUserFilePath();
        // Falls back to the shared file only when the per-account one does not exist yet; later
        // saves go to the per-account file.
        if (new File(getUserFilePath()).exists()) {
            loadFile(getUserFilePath());
        } else {
            loadFile(getDefaultFilePath());
        }
    }

    private void save() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (GroupApplyMessage message : messages.values()) {
                array.put(message.toJson());
            }
            object.put("messages", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeJsonObject(object, new File(loadedPath), "GBK");
    }

    private String getUserFilePath() {
        // The file name embeds UserAccount.getUserId(), so each distinct value reads and
        // writes its own file.
        return PathManager.getInstance().getDataDir() + "GroupApplyMessageManager" + UserAccount.getInstance().getUserId() + ".dat";
    }

    private String getDefaultFilePath() {
        return PathManager.getInstance().getDataDir() + "GroupApplyMessageManager.dat";
    }

    /**
     * Returns a sorted copy, so callers may modify it without touching the cache; for example
     * askIds 5, 9, 7 come back as 9, 7, 5.
     */
    public ArrayList<GroupApplyMessage> getAllMessages() {
        ArrayList<GroupApplyMessage> list = new ArrayList<>();
        for (GroupApplyMessage message : messages.values()) {
            list.add(message);
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByAskId((GroupApplyMessage) lhs, (GroupApplyMessage) rhs);
            }

            public int compareByAskId(GroupApplyMessage lhs, GroupApplyMessage rhs) {
                if (lhs.getAskId() > rhs.getAskId()) return -1;
                if (lhs.getAskId() < rhs.getAskId()) return 1;
                return 0;
            }
        });
        return list;
    }

    /**
     * Replaces any message with the same askId; each call schedules a save, but calls made before
     * the posted task runs share one save.
     */
    public void addMessage(GroupApplyMessage message) {
        messages.put(message.getAskId(), message);
        scheduleSave();
    }

    private void scheduleSave() {
        if (!savePending) {
            savePending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    save();
                    notifyListeners();
                    savePending = false;
                }
            });
        }
    }

    public void requestList() {
        // Only one list request is in flight at a time; calls made meanwhile are dropped, not
        // queued.
        if (!requesting) {
            requesting = true;
            JSONObject jsonObject = new JSONObject();
            RequestManager.getInstance().postRequest("/im/group/asklist", jsonObject, new HttpTask.TaskCallback() {
                @Override
                public void onTaskFinished(HttpTask task) {
                    // Reset before checking the outcome so that any response, success or failure,
                    // allows the next request.
                    requesting = false;
                    if (task.response.success) {
                        // On success the server list replaces everything. If "asks" is missing,
                        // the list stays empty and a save and notification are scheduled. On
                        // failure the local list is left unchanged.
                        messages.clear();
                        scheduleSave();

                        JSONArray array = task.response.data.optJSONArray("asks");

                        if (null == array) {
                            return;
                        }

                        for (int i = 0; i < array.length(); ++i) {
                            GroupApplyMessage message = new GroupApplyMessage().fromJson(array.optJSONObject(i));
                            addMessage(message);
                        }
                    } else {
                        ToastUtils.showShort(task.response.errorMessage());
                    }
                }
            });
        }
    }

    public void addListener(ApplyListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        // All listeners receive the same wall-clock time in milliseconds, taken once per
        // notification.
        long date = System.currentTimeMillis();
        for (ApplyListener listener : listeners) {
            listener.onUpdated(date);
        }
    }
}
