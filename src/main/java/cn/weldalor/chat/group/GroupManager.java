/*
 * Caches groups by dialog id for the current account and persists them, with their members, to a
 * per-account GBK JSON file. Groups are refreshed through two server requests: a member request
 * and a profile request. getInstance reloads from disk when the account-specific path no longer
 * matches the one last loaded. Server responses are merged into existing GroupInfo objects when
 * present, so references held elsewhere stay current. Every change goes through scheduleSave,
 * which merges changes into one posted save followed by listener notification; profile responses
 * also hand the admin's profile to MemberInfoManager.
 */
package cn.weldalor.chat.group;

import android.os.Handler;

import cn.weldalor.chat.MemberInfoManager;
import cn.weldalor.group.GroupInfo;
import cn.weldalor.network.RequestManager;

import com.obvalia.account.UserAccount;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager {

    public static interface GroupChangeListener {
        void onGroupChanged();
    }

    public static interface GroupMembersListener {
        void onMembersLoaded();
    }

    private static volatile GroupManager instance;

    public static GroupManager getInstance() {
        if (null == instance) {
            synchronized (GroupManager.class) {
                if (null == instance) {
                    instance = new GroupManager();
                }
            }
        } else if (!instance.getUserFilePath().equals(instance.loadedPath)) {
            instance.groups.clear();
            instance.load();
        }

        return instance;
    }

    private final HashMap<Long, GroupInfo> groups = new HashMap<>();
    private final CopyOnWriteArrayList<GroupChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Dialog ids with a profile request in flight, one per id.
     */
    private final HashSet<Long> pendingInfoRequests = new HashSet<>();
    /**
     * Dialog ids with a member request in flight, one per id.
     */
    private final HashSet<Long> pendingMemberRequests = new HashSet<>();
    private Handler handler;
    private boolean savePending;
    /**
     * Per-account path chosen at the last load, compared in getInstance to detect an account
     * switch.
     */
    private String loadedPath;

    private GroupManager() {
        handler = new Handler();
        load();
    }

    private void load() {
        loadedPath = getUserFilePath();
        // The shared default file only seeds the cache when no per-account file exists yet; save()
        // always writes the per-account file.
        if (new File(getUserFilePath()).exists()) {
            loadFile(getUserFilePath());
        } else {
            loadFile(getDefaultFilePath());
        }
    }

    private void loadFile(String file) {

        JSONObject object = FileUtils.readJsonObject(new File(file), "GBK");

        if (null == object) {
            return;
        }

        JSONArray array = object.optJSONArray("groups");

        if (null == array) {
            return;
        }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject groupInfo = array.optJSONObject(i);
            if (null == groupInfo) {
                continue;
            }

            GroupInfo info = new GroupInfo().fromFullJson(groupInfo);
            // Entries without a positive dialog id are skipped, so 0 and negative keys never enter
            // the cache from disk.
            if (info.getDialogId() <= 0) {
                continue;
            }

            groups.put(info.getDialogId(), info);

        }
    }

    private void save() {

        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for (GroupInfo info : groups.values()) {
                array.put(info.toFullJson());
                // Each group's members are saved in the same pass as the group list.
                info.saveMembers();
            }
            object.put("groups", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileUtils.writeJsonObject(object, new File(getUserFilePath()), "GBK");

    }

    private String getUserFilePath() {
        // The name is the getUserId() value followed by "GroupManager.dat". Changing this
        // pattern leaves earlier files unread.
        return PathManager.getInstance().getDataDir() + UserAccount.getInstance().getUserId() + "GroupManager.dat";
    }

    private String getDefaultFilePath() {
        return PathManager.getInstance().getDataDir() + "GroupManager.dat";
    }

    /**
     * Never returns null: an unknown id yields a new empty GroupInfo that is not stored, so
     * changes made to it are lost.
     */
    public GroupInfo getGroup(long dialogId) {
        GroupInfo info = groups.get(dialogId);

        if (null == info) {
            info = new GroupInfo();
        }

        return info;
    }

    /**
     * Unknown dialog ids are ignored, with no save.
     */
    public void setGroupFlag(long dialogId, boolean flag) {
        GroupInfo info = groups.get(dialogId);
        if (null != info) {
            info.setMember(flag);
            scheduleSave();
        }
    }

    public void updateGroup(JSONObject jsonObject) {
        // An existing group is re-parsed from the same JSON in place rather than replaced, keeping
        // references held by callers current.
        GroupInfo info = new GroupInfo().fromJson(jsonObject);
        if (!groups.containsKey(info.getDialogId())) {
            groups.put(info.getDialogId(), info);
        } else {
            GroupInfo cur = groups.get(info.getDialogId());
            cur.fromJson(jsonObject);
        }
        scheduleSave();
    }

    public void requestGroupInfo(long dialogId) {
        // Refreshes a group through the member request, which returns full group data; no callback
        // is run.
        requestMembers(dialogId, null);
    }

    public void requestMembers(final long dialogId, final GroupMembersListener callback) {
        // Dialog id 0 is never requested, and a second call for a pending id is dropped without
        // running its callback.
        if (0 != dialogId && !pendingMemberRequests.contains(dialogId)) {
            pendingMemberRequests.add(dialogId);

            JSONObject obj = new JSONObject();
            try {
                obj.put("dialogid", dialogId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestManager.getInstance().postRequest("/im/group/member", obj,
                    new HttpTask.TaskCallback() {
                        @Override
                        public void onTaskFinished(HttpTask task) {

                            pendingMemberRequests.remove(dialogId);

                            if (task.response.success) {
                                GroupInfo info = new GroupInfo().fromFullJson(task.response.data);
                                if (!groups.containsKey(info.getDialogId())) {
                                    groups.put(info.getDialogId(), info);
                                } else {
                                    groups.get(info.getDialogId()).fromFullJson(task.response.data);
                                }

                                // Marks membership using the requested dialog id rather than the
                                // parsed one; this also schedules a save, which the following
                                // scheduleSave call shares.
                                setGroupFlag(dialogId, true);
                                //备份文件对数据进行添加
                                scheduleSave();

                            } else if (2 == task.response.errorCode) {
                                // Error code 2 falls back to the profile request, with its errors
                                // shown.
                                requestGroupProfile(dialogId, true);
                            } else {
                                ToastUtils.showShort(task.response.errorMessage());
                            }

                            // The callback runs after every outcome, including failure.
                            if (null != callback) {
                                callback.onMembersLoaded();
                            }
                        }
                    });
        }
    }

    public void requestGroupProfile(final long dialogId, final boolean showError) {
        // Unlike requestMembers this does not skip id 0; it only deduplicates pending ids.
        if (!pendingInfoRequests.contains(dialogId)) {
            pendingInfoRequests.add(dialogId);

            JSONObject obj = new JSONObject();
            try {
                obj.put("dialogid", dialogId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestManager.getInstance().postRequest("/im/group/profileask", obj,
                    new HttpTask.TaskCallback() {
                        @Override
                        public void onTaskFinished(HttpTask task) {

                            pendingInfoRequests.remove(dialogId);

                            if (task.response.success) {
                                GroupInfo info = new GroupInfo().fromFullJson(task.response.data);
                                if (groups.containsKey(info.getDialogId())) {
                                    groups.get(info.getDialogId()).fromFullJson(task.response.data);
                                } else {
                                    groups.put(info.getDialogId(), info);
                                }

                                // The admin profile is marked local in MemberInfoManager, so it is
                                // persisted there too.
                                if (task.response.data.has("admininfo")) {
                                    JSONObject jsonObject = task.response.data.optJSONObject("admininfo");
                                    UserInfo userInfo = new UserInfo().parseJson(jsonObject);
                                    MemberInfoManager.getInstance().updateMember(userInfo, true);
                                }
                                scheduleSave();
                            } else if (showError) {
                                ToastUtils.showShort(task.response.errorMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Calls made before the posted task runs yield one save and one notification; the flag clears
     * only after notifying.
     */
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

    public void addListener(GroupChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GroupChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (GroupChangeListener listener : listeners) {
            listener.onGroupChanged();
        }
    }
}
