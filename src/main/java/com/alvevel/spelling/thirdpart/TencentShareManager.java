/*
 * Wraps the Tencent SDK for QQ and QZone web and image sharing and for QQ login, keeping the last
 * IUiListener so the activity result can be forwarded to the SDK once. The single instance is
 * built on first use. isSupported returns false for any context, so shareWeb, shareImage and login
 * each return before reaching the SDK.
 */
package com.alvevel.spelling.thirdpart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.utils.Logger;

import java.util.ArrayList;

public class TencentShareManager {
    private final Tencent tencent;
    private static TencentShareManager instance;
    /**
     * Set by each share or login call and held until onActivityResult uses it.
     */
    private IUiListener listener;

    public static boolean isSupported(final Context context) {
        return false;
    }

    public static String getAppId() {
        return "";
    }

    private TencentShareManager() {
        tencent = Tencent.createInstance("", ShareUtils.getContext());
    }

    public static TencentShareManager getInstance() {
        if (null == instance) {
            instance = new TencentShareManager();
        }
        return instance;
    }

    public void shareWeb(final Activity activity, final boolean shareToQZone, String title, String description,
            final String url, final String imgUrl, final IUiListener listener) {

        if (!isSupported(activity)) {
            return;
        }

        Bundle bundle = new Bundle();
        String summary;
        // With an empty title the description becomes the title and a fixed summary is used. For
        // example, title "" and description "X" give title "X".
        if (TextUtils.isEmpty(title)) {
            summary = "分享自示例应用";
            title = description;
        } else {
            summary = description;
        }
        bundle.putString("title", title);
        bundle.putString("targetUrl", url);
        bundle.putString("summary", summary);

        this.listener = listener;

        // QZone takes its image as a list, while QQ takes a single URL string. Both use req_type
        // 1.
        if (shareToQZone) {
            ArrayList<String> images = new ArrayList<>();
            images.add(imgUrl);
            bundle.putStringArrayList("imageUrl", images);
            bundle.putInt("req_type", 1);
            tencent.shareToQzone(activity, bundle, listener);
        } else {
            bundle.putString("imageUrl", imgUrl);
            bundle.putInt("req_type", 1);
            tencent.shareToQQ(activity, bundle, listener);
        }
    }

    public void shareImage(final Activity activity, final boolean shareToQZone, final String filePath, final IUiListener listener) {
        if (!isSupported(activity)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("imageLocalUrl", filePath);
        // Image sharing uses req_type 5 through shareToQQ for both targets. cflag is 1 when QZone
        // is chosen.
        bundle.putInt("req_type", 5);
        bundle.putInt("cflag", shareToQZone ? 1 : 0);
        this.listener = listener;
        tencent.shareToQQ(activity, bundle, listener);
    }

    public void login(final Activity activity, final IUiListener listener) {
        if (!isSupported(activity)) {
            return;
        }

        tencent.login(activity, "get_simple_userinfo", listener);
        this.listener = listener;
    }

    /**
     * Forwards the result only while a listener is pending. Exceptions are logged, and the
     * listener is cleared either way, so a second result for the same call is ignored.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (null != listener) {
            try {
                Tencent.onActivityResultData(requestCode, resultCode, data, listener);
            } catch (Exception ex) {
                Logger.error("on activity Result exception:" + ex.getMessage());
            }
            listener = null;
        }
    }
}
