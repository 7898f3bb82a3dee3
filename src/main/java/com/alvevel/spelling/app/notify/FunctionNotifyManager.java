/*
 * Tracks whether feature red points are read by comparing two key-to-time lists. fetchedItems is
 * filled from the server's "ent" reply by FetchCallback and saved to the server file, and
 * readMarks is written by markRead to the client file. A key counts as read once its read mark has
 * caught up with the fetched time. Each change posts a kRedPointUpdate EnumHolder on the default
 * EventBus so subscribers can refresh their red points.
 */
package com.alvevel.spelling.app.notify;

import com.alvevel.spelling.app.AppServices;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps notification times for feature red points, split into the fetched items
 * and the read marks.
 */
public class FunctionNotifyManager implements Serializable {
    private static FunctionNotifyManager instance = null;

    private FunctionNotifyManager() {
    }

    public static FunctionNotifyManager getInstance() {
        // Created on first use and kept for the life of the process.
        if (instance == null) {
            instance = new FunctionNotifyManager();
        }
        return instance;
    }

    public void reset() {
    }

    private String getClientFilePath() {
        return AppServices.getPathManager().getDataDir() + "FunctionNotifyClient.dat";
    }

    String getServerFilePath() {
        return AppServices.getPathManager().getDataDir() + "FunctionNotifyServer.dat";
    }

    void saveJson(String filePath, JSONObject jsonObject) {
        if (jsonObject != null) {
            // A null object writes nothing; otherwise the JSON is written to filePath as UTF-8.
            FileUtils.writeJsonObject(jsonObject, new File(filePath), "utf-8");
        }
    }

    /**
     * Subscribers receive an EnumHolder wrapping kRedPointUpdate, not the enum itself.
     */
    void notifyRedPointUpdate() {
        EnumHolder eh = new EnumHolder(NotifyType.kRedPointUpdate);
        EventBus.getDefault().post(eh);
    }

    /**
     * Read once the read mark for key is at least the create time of the fetched item (an unknown
     * key counts as 0 on both sides, so as read).
     */
    public boolean isRead(String key) {
        // Example: a fetched time of 100 with a read mark of 0 is unread (0 < 100); after markRead
        // the mark is 100 and the key is read.
        return readMarks.getCreateTime(key) >= fetchedItems.getCreateTime(key);
    }

    /**
     * Copies the fetched create time for key into the read marks, using 0 when key is unknown. It
     * then writes the list and announces a red-point change.
     */
    public void markRead(String key) {
        long ct = fetchedItems.getCreateTime(key);
        readMarks.updateTime(key, ct);
        saveJson(getClientFilePath(), readMarks.toJson());
        notifyRedPointUpdate();
    }

    final NotifyItemList fetchedItems = new NotifyItemList();
    private final NotifyItemList readMarks = new NotifyItemList();

    static class NotifyItemList {
        private final ArrayList<NotifyItem> items = new ArrayList<>();

        NotifyItemList parseItems(JSONObject jsonObject) {
            // Replaces the whole list: old items are cleared first, a missing "items" array leaves
            // the list empty, and entries that are not objects are skipped.
            items.clear();
            JSONArray jsonArray = jsonObject.optJSONArray("items");
            if (jsonArray != null) {
                for (int i = 0, count = jsonArray.length(); i < count; ++i) {
                    JSONObject child = jsonArray.optJSONObject(i);
                    if (child != null) {
                        items.add(new NotifyItem().parseJson(child));
                    }
                }
            }

            return this;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0, count = items.size(); i < count; ++i) {
                    NotifyItem notifyItem = items.get(i);
                    jsonArray.put(notifyItem.toJson());
                }
                jsonObject.put("items", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        public long getCreateTime(String key) {
            NotifyItem item = findItem(key);
            return item != null ? item.createTime : 0;
        }

        public void updateTime(String key, long ct) {
            // Updates the first item with this key or appends a new one, so this method never adds
            // a key twice.
            NotifyItem item = findItem(key);
            if (item != null) {
                item.createTime = ct;
            } else {
                item = new NotifyItem();
                item.key = key;
                item.createTime = ct;
                items.add(item);
            }
        }

        public NotifyItem findItem(String key) {
            NotifyItem notifyItem = null;
            // A linear scan that returns the first item whose key matches, or null if none does;
            // key must not be null, or equals throws.
            for (int i = 0, count = items.size(); i < count; ++i) {
                NotifyItem child = items.get(i);
                if (key.equals(child.key)) {
                    notifyItem = child;
                    break;
                }
            }

            return notifyItem;
        }
    }

    private static class NotifyItem {
        public NotifyItem parseJson(JSONObject jsonObject) {
            // Missing fields fall back to a time of 0 and an empty key.
            createTime = jsonObject.optLong("ct", 0);
            key = jsonObject.optString("key", "");
            return this;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ct", createTime);
                jsonObject.put("key", key);
            } catch (JSONException ignored) {
            }
            return jsonObject;
        }

        private long createTime;
        private String key;
    }

    static class FetchCallback implements HttpTask.TaskCallback {
        FunctionNotifyManager manager;

        @Override
        public void onTaskFinished(HttpTask task) {
            if (task.response.success && task.response.data.optJSONObject("ent") != null) {
                // parseItems clears the list first, so server data fully replaces the earlier
                // fetched items.
                manager.fetchedItems.parseItems(task.response.data.optJSONObject("ent"));
                // After parsing, "me" is forced to time 1, so it stays unread until markRead("me")
                // copies 1 into the read marks.
                manager.fetchedItems.updateTime("me", 1);
                manager.saveJson(manager.getServerFilePath(), manager.fetchedItems.toJson());
                manager.notifyRedPointUpdate();
            }
        }
    }

    public enum NotifyType {
        kRedPointUpdate
    }
}
