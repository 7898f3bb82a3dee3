/*
 * A single WeChat SDK client serves the whole app, built on the first getInstance call and kept
 * for the process. requestLogin sends a SendAuth request, and WeChat's reply reaches an entry
 * activity that passes its intent to handleIntent. The auth code from that reply goes to
 * requestToken, which calls WeChat's OAuth endpoint and hands the openid and access_token to a
 * Callback. Each share method wraps a media object in a WXMediaMessage with an optional JPEG
 * thumbnail and sends it to a chat or to the timeline under a timestamped transaction.
 */
package com.alvevel.spelling.thirdpart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alvevel.spelling.app.AppController;
import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.Logger;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * The app's WeChat connection: login requests, the code-for-token exchange and the WeChat shares.
 */
public class ThirdPartChecker {
    // The WeChat app id and secret of the app's WeChat registration (not part of the tree; the id
    // is a stand-in's, as the WeChat SDK refuses an empty one, e.g. for the QR login).
    private static final String kWxAppId = "wxspellingapp";
    private static final String kWxAppSecret = "";

    public interface Callback {
        void onSuccess(String openId, String token);

        void onError(String failMsg);
    }

    /**
     * Set on the first getInstance call; every later call returns this same object and therefore
     * the same registered api.
     */
    private static ThirdPartChecker instance;
    private final IWXAPI api;

    private ThirdPartChecker() {
        // The true argument asks the SDK to check the installed WeChat app's signature before
        // talking to it.
        api = WXAPIFactory.createWXAPI(AppController.instance().getApplication(), kWxAppId, true);
        // Registers the app id with WeChat right after creation, so the app is registered before
        // anything is sent through api.
        api.registerApp(kWxAppId);
    }

    public static ThirdPartChecker getInstance() {
        if (null == instance) {
            instance = new ThirdPartChecker();
        }
        return instance;
    }

    /**
     * Returns the same id as getWxAppId; ThirdPartLogin passes it to OpenLoginRequest as the open
     * key for WeChat logins.
     */
    public static String getAppId() {
        return kWxAppId;
    }

    public static String getWxAppId() {
        return kWxAppId;
    }

    // WeChat login is offered only when WeChat is installed.
    public static boolean isEnabled(Context context) {
        return isWeChatInstalled(context);
    }

    public static boolean isWeChatInstalled(Context context) {
        // Builds a throwaway api for the check, so it works with any context and does not create
        // the singleton.
        return WXAPIFactory.createWXAPI(context, kWxAppId).isWXAppInstalled();
    }

    /** WeChat's reply carries the transaction back; WXEntryActivity routes one starting with "bind" to the bind. */
    public void requestLogin(String transaction) {
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope; WeChat returns the state value unchanged in its response.
        req.scope = "snsapi_userinfo";
        req.state = "login";
        // The caller's prefix comes first and the current time in milliseconds is appended to it,
        // so the prefix still marks what the reply belongs to.
        req.transaction = transaction + System.currentTimeMillis();
        api.sendReq(req);
    }

    /** Exchanges the auth code of a login response for the open id and access token. */
    public HttpTask requestToken(String code, final Callback callback) {
        // Standard authorization_code exchange: the one-time code from the login response is
        // traded for an openid and access_token in the JSON body.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + kWxAppId + "&secret="
                + kWxAppSecret + "&code=" + code + "&grant_type=authorization_code";
        return new JsonHttpTask(url, NetworkClient.getInstance(), null, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                JSONObject data = task.response.data;
                // A reply counts as success only with a successful response, a body and a
                // non-empty access_token; a body carrying only an error code goes to onError.
                if (task.response.success && null != data && !TextUtils.isEmpty(data.optString("access_token"))) {
                    callback.onSuccess(data.optString("openid"), data.optString("access_token"));
                } else {
                    callback.onError(task.response.errorMessage());
                }
            }
        }).start();
    }

    public void shareWebPage(boolean toCircle, String title, String content, String url, Bitmap icon, boolean newLink) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        // toCircle decides the scene inside sendMessage: the timeline when true, a chat session
        // when false.
        sendMessage(toCircle, page, title, content, icon);
    }

    public void shareWebPageWithLogo(boolean toCircle, String title, String content, String longContent, String url, Bitmap icon) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        // On the timeline longContent is used as the title; in a chat the short title is used.
        // content is the description in both cases.
        sendMessage(toCircle, page, toCircle ? longContent : title, content, icon);
    }

    public void shareWebPageToWeixin(boolean toCircle, String title, String content, String longContent, String url, Bitmap icon) {
        // Same as shareWebPageWithLogo, with the same argument order.
        shareWebPageWithLogo(toCircle, title, content, longContent, url, icon);
    }

    public void shareImage(boolean toCircle, Bitmap bitmap) {
        // The thumbnail is 150 px wide and keeps the aspect ratio, so 600x400 gives 150x100;
        // Math.max keeps a zero width from dividing by zero.
        sendMessage(toCircle, new WXImageObject(bitmap), null, null, Bitmap.createScaledBitmap(bitmap, 150, 150 * bitmap.getHeight() / Math.max(1, bitmap.getWidth()), true));
    }

    public void shareMiniProgram(String title, String content, Bitmap icon, WXMiniProgramObject program, Bitmap.CompressFormat format) {
        WXMediaMessage msg = new WXMediaMessage(program);
        msg.title = title;
        msg.description = content;
        msg.thumbData = toBytes(icon, format);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "miniProgram" + System.currentTimeMillis();
        req.message = msg;
        // Mini programs always go to a chat session; the caller picks the thumbnail's compression
        // format.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Hands the intent WeChat started an entry activity with to the SDK, which calls the
        // handler's onReq or onResp; returns whether the SDK handled it.
        return api.handleIntent(intent, handler);
    }

    public void onSubscribeResp(SubscribeMessage.Resp resp) {
        // Only logs the subscription reply; nothing else acts on it.
        Logger.info("wx subscribe resp: " + resp.action + " " + resp.scene);
    }

    private void sendMessage(boolean toCircle, WXMediaMessage.IMediaObject object, String title, String content, Bitmap icon) {
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;
        msg.description = content;
        if (null != icon) {
            // A null icon sends the message without a thumbnail; otherwise it is compressed as
            // JPEG.
            msg.thumbData = toBytes(icon, Bitmap.CompressFormat.JPEG);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneTimeline shares to the timeline, WXSceneSession to a chat.
        req.scene = toCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static byte[] toBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 of 100 applies to JPEG; PNG is lossless and ignores the quality.
        bitmap.compress(format, 80, out);
        return out.toByteArray();
    }
}
