/*
 * Holds a message's title, description, avatar and action parsed from JSON, with getters that
 * prefer the English text when it is present.
 */
package com.alvevel.spelling.im.model;

import android.text.TextUtils;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.settings.ShareLink;
import com.obvalia.image.Picture;
import com.obvalia.image.UrlPicture;

import java.io.Serializable;

import org.json.JSONObject;

public class MessageInfo implements Serializable{
    private String title;
    private String description;
    private String titleEn;
    private String descriptionEn;
    private String avatar;
    private ShareLink action;
    private String route;

    public MessageInfo parseJson(JSONObject object) {
        // Missing keys become empty strings through optString; action goes through
        // ShareLink.parseJson even when the action object is absent.
        title = object.optString("title");
        titleEn = object.optString("title_en");
        description = object.optString("description");
        descriptionEn = object.optString("description_en");
        avatar = object.optString("avatar");

        action = new ShareLink().parseJson(object.optJSONObject("action"));
        route = object.optString("route");

        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayTitle() {
        // Picks titleEn whenever it is non-empty, regardless of locale; an empty titleEn falls
        // back to title.
        return TextUtils.isEmpty(titleEn) ? title : titleEn;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayDescription() {
        return TextUtils.isEmpty(descriptionEn) ? description : descriptionEn;
    }

    public Picture getAvatar() {
        // Builds the avatar Picture through the shared picture cache with the application context
        // on each call, so no Activity is needed.
        return AppServices.getPictureCache().getPicture(AppController.instance().getApplication(),
                UrlPicture.PictureType.kAvatar, avatar);
    }

    public ShareLink getAction() {
        return action;
    }

    public String getRoute() {
        return route;
    }
}
