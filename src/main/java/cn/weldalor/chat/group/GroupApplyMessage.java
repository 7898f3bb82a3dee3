/*
 * Serializable record of one group join request, read from and written to JSON with the keys
 * askid, ut, group and user.
 */
package cn.weldalor.chat.group;

import cn.weldalor.group.GroupInfo;

import com.obvalia.image.UserInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupApplyMessage implements Serializable {

    private long askId;
    private long updateTime;
    private GroupInfo group;
    private UserInfo user;

    /**
     * Fills this instance and returns it for chaining; missing numeric keys become 0 via optLong.
     */
    public GroupApplyMessage fromJson(JSONObject object) {
        this.askId = object.optLong("askid");
        this.updateTime = object.optLong("ut");
        this.group = new GroupInfo().fromJson(object.optJSONObject("group"));
        this.user = new UserInfo().parseJson(object.optJSONObject("user"));

        return this;
    }

    /**
     * Keys match fromJson so a saved object reloads unchanged; a JSONException only prints and
     * leaves the remaining keys out.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("askid", askId);
            object.put("ut", updateTime);
            object.put("group", group.toJson());
            object.put("user", user.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public long getAskId() {
        return askId;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * ut is stored in seconds; for example ut 90 gives 90000 milliseconds.
     */
    public long getUpdateTimeMillis() {
        return updateTime * 1000L;
    }

}
