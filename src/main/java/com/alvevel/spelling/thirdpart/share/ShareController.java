/*
 * Sends share requests to WeChat or QQ and passes the outcome back to a WebBridge2.ShareCallback.
 * The link and image methods first store the callback and platform in fields, fill in a default
 * icon, report onShareSelected, then switch on the platform. WeChat moments and chat go through
 * ThirdPartChecker; Qzone and QQ go through TencentShareManager with this object as the
 * IUiListener. shareContent either sends a WeChat mini program or hands off to shareLink. Results
 * arrive later through onWeixinResponse or the IUiListener methods, which read the stored platform
 * and clear the callback, so only the latest share's callback hears the result.
 */
package com.alvevel.spelling.thirdpart.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.alvevel.spelling.thirdpart.TencentShareManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.utils.toast.ToastUtils;

public class ShareController implements IUiListener {

    /**
     * Callback for the share in progress. Each share call replaces it, and it is set to null once
     * a success or failure has been reported, so a later result for the same share is not
     * delivered twice.
     */
    private WebBridge2.ShareCallback listener;
    /**
     * Platform of the most recent share call, passed back with every result. It is never cleared,
     * so it keeps the last value.
     */
    private ShareUtils.SharePlatform platform;

    public void shareLink(
            ShareUtils.SharePlatform platform, Activity activity, String title, String content, String url, Bitmap iconBitmap,
            String iconUrl, boolean newLink, ShareInfo2 shareInfo, WebBridge2.ShareCallback listener) {
        this.listener = listener;
        this.platform = platform;

        // The WeChat branches need a bitmap, so a missing one falls back to the app's rectangular
        // share logo resource.
        if (iconBitmap ==  null) {
            iconBitmap = BitmapFactory.decodeResource(activity.getResources(), AppController.instance().appShareLogoRectResId());
        }

        // The QQ branches take an image URL instead of a bitmap, so null falls back to the logo
        // image under the share base URL.
        if (iconUrl == null) {
            iconUrl =  ShareUrl.kShareLogoUrl.getUrl();
        }

        // Reported before dispatch, so the callback learns the chosen platform even if the SDK
        // never sends a result.
        if (null != this.listener) {
            this.listener.onShareSelected(platform);
        }

        // The boolean is true for kWeiXinCircle and kQzone and false for kWeiXin and kQQ. Any
        // other platform shares nothing and leaves the callback set.
        switch (platform) {
            case kWeiXinCircle: {
                ThirdPartChecker.getInstance().shareWebPage(true, title, content, url, iconBitmap, newLink);
                break;
            }
            case kWeiXin: {
                ThirdPartChecker.getInstance().shareWebPage(false, title, content, url, iconBitmap, newLink);
                break;
            }
            case kQzone: {
                TencentShareManager.getInstance().shareWeb(activity, true, title, content, url, iconUrl, this);
                break;
            }
            case kQQ: {
                TencentShareManager.getInstance().shareWeb(activity, false, title, content, url, iconUrl, this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same flow as shareLink, but the defaults are the launcher icon and the bonus logo URL.
     * longContent reaches only the WeChat branches.
     */
    public void shareLinkWithLogo(
            ShareUtils.SharePlatform platform, Activity activity, String title, String content, String longContent, String url, Bitmap iconBitmap,
            String iconUrl, boolean newLink, WebBridge2.ShareCallback listener) {
        this.listener = listener;
        this.platform = platform;

        if (iconBitmap ==  null) {
            iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        }
        if (iconUrl == null) {
            iconUrl = ShareUrl.kBounesShareLogoUrl.getUrl();
        }

        if (this.listener != null) {
            this.listener.onShareSelected(platform);
        }

        switch (platform) {
            case kWeiXinCircle: {
                ThirdPartChecker.getInstance().shareWebPageWithLogo(true, title, content, longContent, url, iconBitmap);
                break;
            }
            case kWeiXin: {
                ThirdPartChecker.getInstance().shareWebPageWithLogo(false, title, content, longContent, url, iconBitmap);
                break;
            }
            case kQzone: {
                TencentShareManager.getInstance().shareWeb(activity, true, title, content, url, iconUrl, this);
                break;
            }
            case kQQ: {
                TencentShareManager.getInstance().shareWeb(activity, false, title, content, url, iconUrl, this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same as shareLinkWithLogo, except that the WeChat branches call shareWebPageToWeixin.
     */
    public void shareLinkToWeixin(ShareUtils.SharePlatform platform, Activity activity, String title, String content,
                                  String longContent, String url, Bitmap iconBitmap,
                                  String iconUrl, boolean newLink, WebBridge2.ShareCallback listener) {
        this.listener = listener;
        this.platform = platform;

        if (iconBitmap ==  null) {
            iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        }
        if (iconUrl == null) {
            iconUrl = ShareUrl.kBounesShareLogoUrl.getUrl();
        }

        if (this.listener != null) {
            this.listener.onShareSelected(platform);
        }

        switch (platform) {
            case kWeiXinCircle: {
                ThirdPartChecker.getInstance().shareWebPageToWeixin(true, title, content, longContent, url, iconBitmap);
                break;
            }
            case kWeiXin: {
                ThirdPartChecker.getInstance().shareWebPageToWeixin(false, title, content, longContent, url, iconBitmap);
                break;
            }
            case kQzone: {
                TencentShareManager.getInstance().shareWeb(activity, true, title, content, url, iconUrl, this);
                break;
            }
            case kQQ: {
                TencentShareManager.getInstance().shareWeb(activity, false, title, content, url, iconUrl, this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * No default images here. WeChat branches send the bitmap and QQ branches send the file path,
     * so the caller must supply whichever its platform uses.
     */
    public void shareImage(ShareUtils.SharePlatform platform, Activity activity, String iconPath, Bitmap bitmap, String imagePath, WebBridge2.ShareCallback listener) {
        this.listener = listener;
        this.platform = platform;

        if (this.listener != null) {
            this.listener.onShareSelected(platform);
        }

        switch (platform) {
            case kWeiXinCircle: {
                ThirdPartChecker.getInstance().shareImage(true, bitmap);
                break;
            }
            case kWeiXin: {
                ThirdPartChecker.getInstance().shareImage(false, bitmap);
                break;
            }
            case kQzone: {
                TencentShareManager.getInstance().shareImage(activity, true, imagePath, this);
                break;
            }
            case kQQ: {
                TencentShareManager.getInstance().shareImage(activity, false, imagePath, this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only kWeiXin is sent as a mini program; every other platform goes through shareLink with the
     * model's link.
     */
    public void shareContent(ShareUtils.SharePlatform platform, final Activity activity, ShareHelper.Companion.ShareModel shareModel, boolean newLink, WebBridge2.ShareCallback listener, Bitmap.CompressFormat format) {
        Bitmap iconBitmap = shareModel.getMiniProgramThumb();
        Bitmap idealIconBitmap = shareModel.getThumbnail();
        String title = shareModel.getTitle();
        String content = shareModel.getText();
        if (platform == ShareUtils.SharePlatform.kWeiXin) {
            this.listener = listener;
            this.platform = platform;

            // The thumbnail is chosen in order: mini-program thumb, then the general thumbnail,
            // then the app share logo. For example, a model with no mini-program thumb but with a
            // thumbnail shares the thumbnail.
            if (iconBitmap ==  null) {
                iconBitmap = (idealIconBitmap == null) ? BitmapFactory.decodeResource(activity.getResources(),
                        AppController.instance().appShareLogoRectResId()) : idealIconBitmap;
            }

            if (null != this.listener) {
                this.listener.onShareSelected(platform);
            }
            // decodeResource can return null. In that case nothing is sent to WeChat, although
            // onShareSelected has already fired.
            if (iconBitmap != null) {
                WXMiniProgramObject program = shareModel.getMiniProgramObject();
                ThirdPartChecker.getInstance().shareMiniProgram(title, content, iconBitmap, program, format);
            }
        } else {
            // shareLink sets listener and platform itself and substitutes the app logo when the
            // thumbnail is null.
            shareLink(platform, activity, title, content,
                    shareModel.getLink(), idealIconBitmap, shareModel.getDescription(), newLink,null, listener);
        }
    }

    /**
     * errCode 0 means success. -2 is the WeChat SDK's user-cancel code; it shows no toast, reports
     * nothing and leaves the callback in place.
     */
    public void onWeixinResponse(SendMessageToWX.Resp resp) {
        if (resp.errCode == 0) {
            ToastUtils.showShort("分享成功");
            if (null != this.listener) {
                this.listener.onShareResult(true, platform);
                this.listener = null;
            }
        } else if (-2 != resp.errCode) {
            ToastUtils.showShort("分享失败");
            if (null != this.listener) {
                this.listener.onShareResult(false, platform);
                this.listener = null;
            }
        }
    }

    /**
     * Passes activity results on to TencentShareManager; the QQ share calls above give it this
     * object as their listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TencentShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * QQ success: report it, then drop the callback even if none was set.
     */
    @Override
    public void onComplete(Object o) {
        if (null != this.listener) {
            this.listener.onShareResult(true, platform);
        }
        this.listener = null;
        ToastUtils.showLong("分享成功");
    }

    /**
     * QQ failure reports false with the stored platform and clears the callback, like onComplete.
     */
    @Override
    public void onError(UiError uiError) {
        if (null != this.listener) {
            this.listener.onShareResult(false, platform);
        }
        this.listener = null;
        ToastUtils.showShort("分享失败");
    }

    @Override
    public void onCancel() {
        // a cancel is reported to the callback as a share that did not happen
        if (null != this.listener) {
            this.listener.onShareResult(false, platform);
        }
        this.listener = null;
    }
}
