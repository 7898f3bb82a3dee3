/*
 * Describes a shareable or navigable in-app link: a numeric type from LinkType plus the id, user,
 * group, url or share fields that type uses. Links come from JSON via parseJson, from the
 * constructors, or from a deep-link Uri, and toJson writes the id-based types back out.
 * handleUri(Uri) turns query parameters into a ShareLink and passes it to handleUri(Context,
 * ShareLink). That method opens a customer-service chat for chat links and reports whether the
 * link was handled.
 */
package com.alvevel.spelling.settings;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.weldalor.group.GroupInfo;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.chat.ChatActivity;
import com.alvevel.spelling.im.message.chat.ChatState;
import com.obvalia.image.UserInfo;
import com.obvalia.route.Router;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLink implements Serializable {
    /**
     * The int value is the wire form used in the JSON type field and in the type query parameter.
     */
    public enum LinkType {
        kUnknown(-1),
        kShare(1),
        kServicerProfile(2),
        kChat(3),
        kGroupApply(4), // 群信息
        kSharePodcast(5), // 分享电台
        kShareCourse(6),
        kShareNotes(7), // 分享随手记
        kShareBanner(8),
        kApplyGroup(9),
        kNewUrl(10), // 新的url跳转，data中只有url字段
        kShareDirectBroadcasting(11), // 分享直播
        kShareCourseSpecial(12),
        kShareCourseCategory(13),
        kShareAlbum(14), // 分享专辑
        kShareProgram(15), // 分享节目
        kSharePictureBookProduct(16); // 分享绘本课商品

        private final int value;

        LinkType(int value) {
            this.value = value;
        }

        /**
         * Searches all constants in order; for example, 5 gives kSharePodcast, while 0 or 99 give
         * kUnknown, so unmatched numbers never throw.
         */
        public static LinkType fromValue(int value) {
            for (LinkType linkType : LinkType.values()) {
                if (linkType.value == value) {
                    return linkType;
                }
            }
            return kUnknown;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Kept as the raw number rather than a LinkType, so an unknown value survives a parseJson and
     * toJson round trip.
     */
    private long type;

    private String title;
    private UserInfo user;

    // kNewUrl 跳转的url
    private String url;

    private String shareUrl;
    private String shareTitle;
    private String shareDescription;
    private String shareThumb;

    // 申请加群
    private GroupInfo groupInfo;
    private long podcastId; // 跳转电台ID
    private long dialogId;
    private long programId; // 分享节目id
    private long notesId; // 分享随手记id
    private long albumId; // 分享专辑id
    private long liveId; // 分享直播id
    private long referId; // 分享直播的推广人id

    public ShareLink() {

    }

    /**
     * Stores id in the field matching the type and ignores it for other types; a live share also
     * records the signed-in user's id as referId.
     */
    public ShareLink(long type, String title, long id) {
        this.type = type;
        this.title = title;

        if (type == LinkType.kSharePodcast.getValue()) {
            podcastId = id;
        } else if (type == LinkType.kShareNotes.getValue()) {
            notesId = id;
        } else if (type == LinkType.kShareDirectBroadcasting.getValue()) {
            liveId = id;
            referId = AppServices.getAccountManager().getUserId();
        } else if (type == LinkType.kShareProgram.getValue()) {
            programId = id;
        } else if (type == LinkType.kShareAlbum.getValue()) {
            albumId = id;
        }
    }

    public ShareLink(long type, String title, UserInfo user) {
        this.type = type;
        this.title = title;
        this.user = user;
    }

    /**
     * A non-empty route parameter wins and opens through Router, which needs context to be an
     * Activity. Otherwise type and id must both be all digits. A missing parameter makes matcher
     * throw, which is caught, and a number too long to parse is rejected; both cases return
     * quietly. For example, type=5&id=42 builds a podcast link with podcastId 42.
     */
    public static void handleUri(Context context, Uri uri) {
        if (uri == null) {
            return;
        }

        String route = uri.getQueryParameter("route");
        if (route != null && route.length() > 0) {
            Router.getInstance().open((Activity) context, route);
            return;
        }

        Pattern pattern = Pattern.compile("[0-9]+");
        String qs_type = uri.getQueryParameter("type");
        String qs_id = uri.getQueryParameter("id");
        try {
            if (!pattern.matcher(qs_type).matches()) {
                return;
            }
            if (!pattern.matcher(qs_id).matches()) {
                return;
            }
        } catch (Exception ex) {
            return;
        }

        int type;
        long id;
        try {
            type = Integer.parseInt(qs_type);
            id = Long.parseLong(qs_id);
        } catch (NumberFormatException ex) {
            return;
        }
        String referStr = uri.getQueryParameter("refer");
        ShareLink shareLink = null;
        if (type == ShareLink.LinkType.kServicerProfile.getValue()) {
            shareLink = new ShareLink(type, "", new UserInfo(id));
        } else if (type == ShareLink.LinkType.kSharePodcast.getValue() ||
                type == LinkType.kShareDirectBroadcasting.getValue() ||
                type == LinkType.kShareAlbum.getValue() ||
                type == LinkType.kShareProgram.getValue()) {
            shareLink = new ShareLink(type, "", id);
        } else if (type == LinkType.kShareCourse.getValue()) {

        }

        if (shareLink != null) {
            // refer is applied only when it is all digits and fits a long; any other value is
            // dropped without failing the link.
            if (!TextUtils.isEmpty(referStr) && pattern.matcher(referStr).matches()) {
                // 有推广人refer code
                try {
                    shareLink.setReferId(Long.parseLong(referStr));
                } catch (NumberFormatException ex) {
                }
            }

            handleUri(context, shareLink);
        }
    }

    /**
     * Returns true for a chat link with a user after opening the customer-service chat, and true
     * for a profile link with a user. It also returns true for a kNewUrl link with a non-empty
     * url; every other case, including a chat link without a user, returns false.
     */
    public static boolean handleUri(Context context, ShareLink link) {
        if (LinkType.kChat == link.getLinkType()) {
            if (link.getUser() != null) {
                ChatActivity.redirectToCustomerService(context,
                        new ChatState(link.getUser()));
                return true;
            }
        } else if (LinkType.kServicerProfile == link.getLinkType()) {
            if (link.getUser() != null) {
                return true;
            }
        }

        return (LinkType.kNewUrl == link.getLinkType()) && !TextUtils.isEmpty(link.getUrl());
    }

    /**
     * Fills this instance in place and returns it, or returns null for null input. Type and title
     * are always read, but only the data fields of the matching type are set. A missing data
     * object leaves all of them unchanged.
     */
    public ShareLink parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        type = jsonObject.optLong("type");
        title = jsonObject.optString("title");

        JSONObject dataJsonObj = jsonObject.optJSONObject("data");
        if (dataJsonObj != null) {
            if (type == LinkType.kShare.getValue()) {
                shareUrl = dataJsonObj.optString("url");
                shareTitle = dataJsonObj.optString("title");
                shareDescription = dataJsonObj.optString("description");
                shareThumb = dataJsonObj.optString("thumb");
            } else if (type == LinkType.kServicerProfile.getValue() || type == LinkType.kChat.getValue()) {
                user = new UserInfo().parseJson(dataJsonObj.optJSONObject("user_info"));
            } else if (type == LinkType.kGroupApply.getValue()) {
                groupInfo = new GroupInfo().fromJson(dataJsonObj.optJSONObject("group_info"));
            } else if (type == LinkType.kSharePodcast.getValue()) {
                podcastId = dataJsonObj.optLong("podcast_id");
            } else if (type == LinkType.kApplyGroup.getValue()) {
                dialogId = dataJsonObj.optLong("dialog_id");
            } else if (type == LinkType.kNewUrl.getValue()) {
                url = dataJsonObj.optString("url");
            } else if (type == LinkType.kShareDirectBroadcasting.getValue()) {
                liveId = dataJsonObj.optLong("live_id");
                referId = dataJsonObj.optLong("refer", 0);
            } else if (type == LinkType.kShareAlbum.getValue()) {
                albumId = dataJsonObj.optLong("album_id");
            } else if (type == LinkType.kShareProgram.getValue()) {
                programId = dataJsonObj.optLong("program_id");
            }
        }

        return this;
    }

    /**
     * Writes data only for podcast, group, live, album and program links; other types get an empty
     * data object, so share fields, user, url and dialogId are not carried. A kGroupApply link
     * expects groupInfo to be set.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataJsonObj = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("title", title);

            if (type == LinkType.kSharePodcast.getValue()) {
                dataJsonObj.put("podcast_id", podcastId);
            } else if (type == LinkType.kGroupApply.getValue()) {
                dataJsonObj.put("group_info", groupInfo.toJson());
            } else if (type == LinkType.kShareDirectBroadcasting.getValue()) {
                dataJsonObj.put("live_id", liveId);
                dataJsonObj.put("refer", referId);
            } else if (type == LinkType.kShareAlbum.getValue()) {
                dataJsonObj.put("album_id", albumId);
            } else if (type == LinkType.kShareProgram.getValue()) {
                dataJsonObj.put("program_id", programId);
            }

            jsonObject.put("data", dataJsonObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }



    /**
     * Narrows the long type to int for the lookup in fromValue.
     */
    private LinkType getLinkType() {
        return LinkType.fromValue((int)type);
    }

    private UserInfo getUser() {
        return user;
    }

    private String getUrl() {
        return url;
    }

    private  void setReferId(long id) {
        referId = id;
    }
}
