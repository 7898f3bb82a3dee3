/*
 * Holds a chat group's details read from server JSON and writes them back under the same keys, so
 * a toJson result fed to fromJson restores the same fields. fromFullJson fills the basic fields
 * from the nested info object, then takes members from the JSON when present or from a per-dialog
 * cache file otherwise. saveMembers writes that file. The member list is left out of toFullJson,
 * which carries only the count as cn.
 */
package cn.weldalor.group;

import android.content.Context;

import com.obvalia.account.UserAccount;
import com.obvalia.image.Picture;
import com.obvalia.image.PictureCache;
import com.obvalia.image.UrlPicture;
import com.obvalia.image.UserInfo;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.PathManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfo implements Serializable {

    /**
     * Also names the member cache file, so fromJson must set it before the cache is read or
     * written.
     */
    private long dialogId = 0;
    private long uid;
    private String groupId;
    private String groupName;
    private String sign;
    private int groupType;
    private int sType;
    private int chatType;
    private String avatar;
    private String originAvatar;
    private boolean fast;
    private String authClassUrl;
    private int activeShadow = 0;
    private int vip;
    private boolean quiet = false;
    private int memberCount;
    private boolean member;
    /**
     * Null until a non-empty members array is parsed; getMembers hides the null.
     */
    private ArrayList<UserInfo> members;
    public enum GroupEvent {
        Upgrade,
        Created,
        Quit,
        Dismiss,
        Join,
        Join_Fail
    }
    private String getCachePath() {
        // For example, dialogId 42 gives the data directory plus GroupMembers42.bat.
        return PathManager.getInstance().getDataDir() + "GroupMembers" + dialogId + ".bat";
    }

    private void loadMembersCache() {
        String path = getCachePath();
        // The cache is read and written as GBK; if the read yields null, members stay as they
        // were.
        JSONObject json = FileUtils.readJsonObject(new File(path), "GBK");
        if (json != null) {
            JSONArray memberJsons = json.optJSONArray("members");
            parseMembers(memberJsons);
        }
    }

    public void saveMembers() {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            if (members != null) {
                for (UserInfo user : members) {
                    array.put(user.toJson());
                }
            }
            json.put("members", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Writes an empty members array when the list is null.
        FileUtils.writeJsonObject(json, new File(getCachePath()), "GBK");
    }

    /**
     * Merges rather than replaces: each key missing from json keeps the current value, except
     * sType, which falls back to 0. A null json changes nothing.
     */
    public GroupInfo fromJson(JSONObject json) {
        if (null == json) {
            return this;
        }

        dialogId = json.optLong("dialogid", dialogId);
        uid = json.optLong("uid", uid);
        groupId = json.optString("gid", groupId);
        groupName = json.optString("name", groupName);
        sign = json.optString("sign", sign);
        avatar = json.optString("avatar", avatar);
        originAvatar = json.optString("origavatar", originAvatar);
        chatType = json.optInt("ctype", chatType);
        fast = json.optBoolean("fast", fast);
        groupType = json.optInt("gtype", groupType);
        sType = json.optInt("sType");
        activeShadow = json.optInt("activeshadow", activeShadow);
        vip = json.optInt("vip", vip);

        return this;
    }

    private GroupInfo parseMembers(JSONArray memberJsons) {
        // A null or empty array leaves the existing list in place, but memberCount is still
        // recomputed from it.
        if (null != memberJsons && memberJsons.length() > 0) {
            members = new ArrayList<>();
            for (int i = 0; i < memberJsons.length(); ++i) {
                JSONObject joMember = memberJsons.optJSONObject(i);
                UserInfo userInfo = new UserInfo().parseJson(joMember);
                members.add(userInfo);
            }
        }

        memberCount = null != members ? members.size() : 0;
        return this;
    }

    public GroupInfo fromFullJson(JSONObject json) {
        // Basic fields come first, so dialogId is set before loadMembersCache builds the cache
        // path.
        fromJson(json.optJSONObject("info"));
        quiet = json.optBoolean("quiet", quiet);
        if (!json.has("members")) {
            loadMembersCache();
            // The cached list sets memberCount first, but cn then overwrites it, so the count
            // follows the JSON even when the cache holds a different number.
            memberCount = json.optInt("cn", 0);
        } else {
            JSONArray memberJsons = json.optJSONArray("members");
            parseMembers(memberJsons);
        }

        // Both fields keep their previous values when their keys are missing.
        member = json.optBoolean("ismember", member);
        authClassUrl = json.optString("authclassurl", authClassUrl);
        return this;
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("dialogid", dialogId);
            json.put("uid", uid);
            json.put("gid", groupId);
            json.put("name", groupName);
            json.put("sign", sign);
            json.put("avatar", avatar);
            json.put("origavatar", originAvatar);
            json.put("ctype", chatType);
            json.put("fast", fast);
            json.put("gtype", groupType);
            json.put("sType", sType);
            json.put("activeshadow", activeShadow);
            json.put("vip", vip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Carries the count as cn but no member list; reading this shape back with fromFullJson loads
     * the members from the cache file.
     */
    public JSONObject toFullJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("info", toJson());
        json.put("quiet", quiet);
        json.put("ismember", member);
        json.put("cn", memberCount);
        return json;
    }

    public long getDialogId() {
        return dialogId;
    }

    public long getUid() {
        return uid;
    }

    public boolean isSelf() {
        // Compares uid with the account's getUserId value.
        return (getUid() == UserAccount.getInstance().getUserId());
    }
    public boolean isGroupType() {
        return groupType == 1;
    }

    public String getGroupName() {
        return groupName;
    }

    public ArrayList<UserInfo> getMembers() {
        // Returns a new empty list when none is loaded, so additions to it are not kept.
        return null == members ? new ArrayList<UserInfo>() : members;
    }

    public int getChatType() {
        return chatType;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public boolean isMember() {
        return member;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getAvatar() {
        return avatar;
    }

    public Picture loadAvatar(Context context) {
        return PictureCache.getInstance().getPicture(context, UrlPicture.PictureType.kAvatar, avatar);
    }

    public void setMember(boolean member) {
        // The count changes only when membership actually flips. For example, true to false lowers
        // memberCount by one, while setting the same value twice leaves it unchanged.
        if (this.member && !member) {
            memberCount--;
        } else if (!this.member && member) {
            memberCount++;
        }

        this.member = member;
    }
}
