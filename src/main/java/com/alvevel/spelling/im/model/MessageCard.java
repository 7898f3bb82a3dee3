/*
 * Holds a card attached to a message, filled from JSON by parseJson and written back by toJson.
 * toJson writes the image URL and description under both keys that parseJson reads, so a written
 * card parses to the same values. CardShowType maps the numeric show_type to a large or small
 * card.
 */
package com.alvevel.spelling.im.model;

import android.text.TextUtils;

import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.settings.ShareLink;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCard implements Serializable {
    private String title;
    private String titleEn;
    private String imageUrl;
    private String url;
    private String shareTitle;
    private String shareDescription;
    private String shareImage;
    private CardShowType cardType;
    private ShareLink action;
    private String route;

    public MessageCard() {
    }

    /**
     * The argument order puts route before shareDescription and shareImage. cardType and action
     * stay null, and toBaseJson writes a null cardType as 1.
     */
    public MessageCard(String title, String titleEn, String imageUrl, String url,
                       String shareTitle, String route, String shareDescription, String shareImage) {
        this.title = title;
        this.titleEn = titleEn;
        this.imageUrl = imageUrl;
        this.url = url;
        this.shareTitle = shareTitle;
        this.shareDescription = shareDescription;
        this.shareImage = shareImage;
        this.route = route;
    }

    public enum CardShowType {
        kLargeCard(1),
        kSmallCard(2);

        private final int value;

        CardShowType(int type) {
            this.value = type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any unknown number falls back to kLargeCard, so fromValue(5) returns kLargeCard.
         */
        public static CardShowType fromValue(int value) {
            for (CardShowType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }

            return kLargeCard;
        }
    }

    public MessageCard parseJson(JSONObject object) {
        // optString returns an empty string for a missing key, so an empty image_url falls back to
        // avatar and an empty share_description falls back to description.
        title = object.optString("title");
        titleEn = object.optString("title_en");
        imageUrl = object.optString("image_url");
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = object.optString("avatar");
        }
        url = object.optString("url");
        shareTitle = object.optString("share_title");
        shareDescription = object.optString("share_description");
        if (TextUtils.isEmpty(shareDescription)) {
            shareDescription = object.optString("description");
        }
        shareImage = object.optString("share_image");
        // A missing show_type defaults to 1, which is kLargeCard.
        cardType = CardShowType.fromValue(
                object.optInt("show_type", CardShowType.kLargeCard.getValue()));

        action = new ShareLink().parseJson(object.optJSONObject("action"));

        route = object.optString("route");
        return this;
    }

    private JSONObject toBaseJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("title", title);
            object.put("title_en", titleEn);
            object.put("image_url", imageUrl);
            // Both keys carry the same value because parseJson falls back from image_url to avatar
            // and from share_description to description.
            object.put("avatar", imageUrl);
            object.put("url", url);
            object.put("share_title", shareTitle);
            object.put("share_description", shareDescription);
            object.put("description", shareDescription);
            object.put("share_image", shareImage);
            object.put("route", route);
            object.put("show_type", cardType == null ? CardShowType.kLargeCard.getValue()
                    : cardType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public JSONObject toJson() {
        JSONObject object = toBaseJson();
        try {
            // action is written only when set, so parsing the result then passes null to
            // ShareLink.parseJson.
            if (action != null) {
                object.put("action", action.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public String getDisplayTitle() {
        // A Chinese locale always uses title; otherwise titleEn is used when non-empty, so an
        // empty titleEn falls back to title.
        return AndroidUtils.isChineseLocale() ? title : (titleEn != null && titleEn.length() > 0 ? titleEn : title);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareDescription() {
        return shareDescription;
    }

    public ShareLink getAction() {
        return action;
    }

    public void setAction(ShareLink action) {
        this.action = action;
    }

    public String getShareImage() {
        return shareImage;
    }

    public CardShowType getCardType() {
        return cardType;
    }

    public void setCardType(CardShowType cardType) {
        this.cardType = cardType;
    }

    public String getRoute() {
        return route;
    }
}
