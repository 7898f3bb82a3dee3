/*
 * Builds a share of the user's learning progress and sends it to a platform. Defaults are made
 * from the account nickname, user id, tag and the "study_days" value. Keys in params override the
 * title, text, link and picture, and each used key is removed from the caller's map. With a
 * picture URL the image is loaded asynchronously and sharing continues in the callback.
 * shareWithChannel then opens a share dialog carrying an in-app message card for kAll, or shares
 * directly to the chosen platform otherwise.
 */
package com.alvevel.spelling.user.achievement.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.model.MessageCard;
import com.alvevel.spelling.thirdpart.share.ShareInfo2;
import com.alvevel.spelling.thirdpart.share.ShareUrl;
import com.alvevel.spelling.user.UserInfoManager;
import com.obvalia.statistics.ShareUtils;
import cn.cydevex.image.ImageService;
import cn.cydevex.web.WebBridge2;
import cn.weldalor.chat.MessageType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ShareHelper {
    public static void share(final Activity activity, final ShareUtils.SharePlatform sharePlatform, final String tag,
                             final WebBridge2.ShareCallback shareCallback, Map<String, Object> params) {
        String shareLink = ShareUrl.kShareBoxToWX.getUrl();
        String shareTitle;
        String shareContent;
        String sharePic;
        // The day count stays "0" when params is null or lacks "study_days"; toString accepts a
        // number or a string there.
        String day = "0";

        if (params != null && params.containsKey("study_days")) {
            day = params.get("study_days").toString();
        }

        // The prefix is added only when isLoading() on UserInfoManager returns true.
        shareTitle = (UserInfoManager.getInstance().isLoading() ? "星河VIP " : "") + AppServices.getAccountManager().getNickname()
                + "已在星河书屋学习" + day + "天,来看看我的学习成果吧～";
        shareContent = "带宝贝畅读「星河书屋」学英语，牛津阅读树、大猫分级等经典原版读物应有尽有";

        // The ShareUrl URL is used as a format string filled with the user id and then the tag.
        shareLink = String.format(shareLink, AppServices.getAccountManager().getUserId(), tag);
        sharePic = null;
        {
            //对外部参数的修改
            if (params != null) {
                // A non-String value makes a cast throw ClassCastException, which is swallowed, so
                // that override and all later ones are skipped, along with every key removal.
                try {
                    String title = (String) params.get("key_share_title");
                    String msg = (String) params.get("key_share_msg");
                    String url = (String) params.get("key_share_url");
                    String pic = (String) params.get("key_share_pic_url");

                    // An empty or missing override keeps the default, and its key stays in params.
                    if (!TextUtils.isEmpty(title)) {
                        shareTitle = title;
                        // Removing keys changes the caller's map; an unmodifiable map would throw
                        // here, and that exception is swallowed after the title has been replaced.
                        params.remove("key_share_title");
                    }

                    if (!TextUtils.isEmpty(msg)) {
                        shareContent = msg;
                        params.remove("key_share_msg");
                    }
                    if (!TextUtils.isEmpty(url)) {
                        shareLink = url;
                        params.remove("key_share_url");
                    }
                    if (!TextUtils.isEmpty(pic)) {
                        sharePic = pic;
                        params.remove("key_share_pic_url");
                    }
                } catch (Exception ex) {
                }
            }
        }
        if (!TextUtils.isEmpty(sharePic)) {
            // These effectively final copies let the anonymous callback use values that were
            // reassigned above.
            final String finalShareTitle = shareTitle;
            final String finalShareContent = shareContent;
            final String finalShareLink = shareLink;
            final String finalSharePic = sharePic;
            AppServices.getImageService().loadImage(sharePic, new ImageService.LoadCallback() {
                @Override
                public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                    // If the picture fails to load, the share still goes ahead, without a bitmap
                    // or picture URL.
                    if (success && null != bitmap) {
                        shareWithChannel(activity, sharePlatform, finalShareTitle, finalShareContent,
                                finalShareLink, bitmap, finalSharePic, shareCallback);
                    } else {
                        shareWithChannel(activity, sharePlatform, finalShareTitle, finalShareContent,
                                finalShareLink, null, null, shareCallback);
                    }
                }
            });
        } else {
            shareWithChannel(activity, sharePlatform, shareTitle, shareContent,
                    shareLink, null, null, shareCallback);
        }
    }

    private static void shareWithChannel(Activity activity, final ShareUtils.SharePlatform sharePlatform,
                                         String shareTitle, String shareContent, String shareLink,
                                         Bitmap bitmap, String sharePic,
                                         WebBridge2.ShareCallback shareCallback) {
        if (sharePlatform == ShareUtils.SharePlatform.kAll) {
            // This empty card is kept if encoding fails; "utf-8" is a standard charset, so the
            // normal path builds the full card.
            MessageCard card = new MessageCard();
            try {
                // The card uses the title in three places and the avatar twice. Its in-app path
                // wraps the URL-encoded share link in "/web?url=".
                card = new MessageCard(shareTitle, shareTitle,
                        AppServices.getAccountManager().getAvatar(),
                        shareLink, shareTitle,
                        "/web?url=" + URLEncoder.encode(shareLink, "utf-8"),
                        shareContent, AppServices.getAccountManager().getAvatar());
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            com.alvevel.spelling.thirdpart.share.ShareHelper shareDialog = new com.alvevel.spelling.thirdpart.share.ShareHelper(activity);
            shareDialog.setContent(shareTitle, shareContent, shareLink, bitmap, sharePic);
            // The card's JSON goes in as the in-app channel content, under the link message type.
            shareDialog.setChannelHandler(new ShareInfo2(MessageType.kPalFishLink, card.toJson().toString()));
            shareDialog.setShareCallback(shareCallback);
            shareDialog.showShareDialog("", true);
        } else {
            // Any platform other than kAll skips the dialog and shares the link directly through
            // the share manager.
            AppServices.getShareManager().shareLink(sharePlatform, activity, shareTitle, shareContent,
                    shareLink, bitmap, sharePic, true, null, shareCallback);
        }
    }
}
