/*
 * Posts a user id to the profile endpoint and turns the reply into a UserProfile, which it hands
 * to a FetchCallback. On success, the "ent" object fills the profile's fields and the optional
 * "ext.groups" array becomes its group list. On failure, the server's error message goes to
 * onFailure instead. The callback may be null, in which case the result is dropped.
 */
package com.alvevel.spelling.user;

import cn.weldalor.group.GroupInfo;
import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.HttpTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFetcher {
    public interface FetchCallback {
        void onSuccess(UserProfile profile);
        void onFailure(String msg);
    }

    public static void fetch(long userId, FetchCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("userid", userId);
        } catch (JSONException ignored) {
        }

        ServerApi.post("/profile/picturebook/get", params, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    // The "ent" object either holds the profile fields directly or wraps the
                    // identity part under "userinfo"; UserProfile.parseFields handles both shapes.
                    JSONObject entJson = task.response.data.optJSONObject("ent");
                    UserProfile profile = new UserProfile().parseFields(entJson);
                    JSONObject ext = task.response.data.optJSONObject("ext");
                    if (ext != null) {
                        ArrayList<GroupInfo> groups = new ArrayList<>();
                        JSONArray jsonArray = ext.optJSONArray("groups");
                        // Groups are set only when the array has at least one entry, so a missing
                        // or empty array keeps the profile's default empty list. Entries that are
                        // not JSON objects are skipped: for example, [{…}, 5, {…}] yields two
                        // GroupInfo items.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int length = jsonArray.length();
                            JSONObject itemObject;
                            GroupInfo groupInfo;
                            for (int i = 0; i < length; i++) {
                                itemObject = jsonArray.optJSONObject(i);
                                if (itemObject != null) {
                                    groupInfo = new GroupInfo();
                                    // fromFullJson fills each GroupInfo from its whole JSON object
                                    // before the item is added to the list.
                                    groupInfo.fromFullJson(itemObject);
                                    groups.add(groupInfo);
                                }
                            }
                            profile.setGroups(groups);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(profile);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.response.errorMessage());
                    }
                }
            }
        });
    }
}
