/*
 * Caches user profiles by id in memory and fetches missing ones from the server. Entries loaded
 * from the GBK-encoded JSON file, or received through updateMember with local set, are tracked in
 * localMemberIds, and only those are written back. Every change goes through scheduleSave, which
 * merges changes into one posted pass that saves and then notifies listeners. The constructor
 * reads the file synchronously. The single file path does not depend on the account.
 */
package cn.weldalor.chat;

import android.os.Handler;
import android.text.TextUtils;

import cn.weldalor.network.RequestManager;

import com.obvalia.account.UserAccount;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.PathManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfoManager {

    public static interface MemberListener {

        void applyAdditions();

    }

    /**
     * Profiles keyed by user id; existing entries are updated in place by updateMember, so
     * references handed out earlier stay current.
     */
    private final HashMap<Long, UserInfo> members = new HashMap<>();
    /**
     * Ids with a profile request in flight, so each id has at most one outstanding request.
     */
    private final HashSet<Long> pendingRequests = new HashSet<>();
    /**
     * Ids whose profiles save() writes; entries added by addMember or getSelfMember stay in memory
     * only unless later marked here.
     */
    private final HashSet<Long> localMemberIds = new HashSet<>();
    private final CopyOnWriteArrayList<MemberListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that first builds
     * the instance; that thread must have one.
     */
    private Handler handler = new Handler();
    private boolean savePending;

    private static volatile MemberInfoManager instance;

    public static MemberInfoManager getInstance() {

        if (null == instance) {
            synchronized (MemberInfoManager.class) {
                if (null == instance) {
                    instance = new MemberInfoManager();
                }
            }
        }

        return instance;

    }

    public MemberInfoManager() {
        load();
    }

    /**
     * Each stored profile is marked local so the next save writes it back; when the read yields
     * null the cache starts empty.
     */
    private void load() {
        //load from file

        JSONObject object = FileUtils.readJsonObject(new File(getFilePath()), "GBK");

        if (object != null) {
            JSONArray array = object.optJSONArray("members");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.optJSONObject(i);

                    if (null != obj) {
                        UserInfo userInfo = new UserInfo().parseJson(obj);
                        members.put(userInfo.getId(), userInfo);
                        localMemberIds.add(userInfo.getId());
                    }
                }

            }
        }
    }

    private void save() {

        JSONObject obj = new JSONObject();

        JSONArray array = new JSONArray();

        try {
            for (UserInfo userInfo : members.values()) {
                if (localMemberIds.contains(userInfo.getId())) {
                    array.put(userInfo.toJson());
                }
            }

            obj.put("members", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileUtils.writeJsonObject(obj, new File(getFilePath()), "GBK");

    }

    private String getFilePath() {
        return PathManager.getInstance().getDataDir() + "MemberInfoManager.dat";
    }

    /**
     * An unknown id returns a fresh placeholder that is not stored and starts a fetch; callers see
     * the fetched data only by calling again after listeners fire.
     */
    public UserInfo getMember(long id) {
        UserInfo userInfo = members.get(id);
        if (null == userInfo) {
            userInfo = new UserInfo(id);
            requestMember(userInfo.getId());
        }

        return userInfo;
    }

    /**
     * Ignores ids already cached, so it never overwrites; the new entry is not marked local, so
     * the posted pass notifies listeners but does not persist it.
     */
    public void addMember(UserInfo info) {
        if (!members.containsKey(info.getId())) {
            members.put(info.getId(), info);
            scheduleSave();
        }
    }

    public UserInfo getSelfMember() {
        // Self is stored under the account's id; its category is 2 when isTeacherMode(), otherwise 1.
        long selfUid = UserAccount.getInstance().getUserId();
        UserInfo self = members.get(selfUid);
        if (null == self) {
            self = new UserInfo(selfUid, "", "", "", isTeacherMode() ? 2 : 1);
            members.put(self.getId(), self);
        }
        // An empty avatar URL is taken as an incomplete profile and starts a fetch, deduplicated
        // by requestMember.
        if (TextUtils.isEmpty(self.getAvatarUrl())) {
            requestMember(self.getId());
        }
        return self;
    }

    private boolean isTeacherMode() {
        return UserAccount.getInstance().getLength() == 2;
    }

    private void requestMember(final long id) {
        // Id 0 is never requested; HashSet.add returns false for an id already pending, which
        // suppresses duplicate requests.
        if (0 != id && pendingRequests.add(id)) {

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("user_id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestManager.getInstance().postRequest("/profile/stu/other",
                    requestData, new HttpTask.TaskCallback() {
                        @Override
                        public void onTaskFinished(HttpTask task) {
                            // Cleared before checking success so a failed fetch can be retried by
                            // the next getMember or getSelfMember call; fetched profiles are
                            // marked local and so persisted.
                            pendingRequests.remove(id);
                            if (task.response.success) {
                                JSONObject obj = task.response.data.optJSONObject("user_info");

                                if (null != obj) {
                                    UserInfo userInfo = new UserInfo().parseJson(obj);
                                    updateMember(userInfo, true);
                                }
                            }
                        }
                    });
        }
    }

    public void updateMember(UserInfo userInfo, boolean local) {
        if (null != userInfo) {
            if (local) {
                localMemberIds.add(userInfo.getId());
            }
            UserInfo cur = members.get(userInfo.getId());
            if (null != cur) {
                // Copying into the existing object keeps references held by callers valid; an
                // identical profile causes no save or notification.
                if (!cur.isSameAs(userInfo)) {
                    cur.copyFrom(userInfo);
                    scheduleSave();
                }
            } else {
                members.put(userInfo.getId(), userInfo);
                scheduleSave();
            }
        }
    }

    /**
     * Many calls before the posted task runs yield one save and one notification; the flag clears
     * only after notifying, so a scheduleSave made from inside a listener does not post another
     * pass.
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

    private void notifyListeners() {
        for (MemberListener listener : listeners) {
            listener.applyAdditions();
        }
    }

    public void addListener(MemberListener listener) {
        listeners.add(listener);
    }

}
