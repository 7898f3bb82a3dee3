// Stand-in for the WeChat app on the phone (Start's -Dstart.wechat=true and `wechat ok|cancel`): the
// package com.tencent.mm installed as the served WeChat SDK checks it (WeChat's signing certificate as
// the SDK names it, the SDK level and pay entry its meta-data gives, a launcher), the requests the SDK
// hands to it, and its answers, sent to the app's .wxapi activities with the SDK's own sending code:
// a login or bind gets a new WeChat identity's code from the app-server stand-in, a share is sent or
// cancelled, a payment is never paid (a failed or cancelled pay answer). Not WeChat.
package device;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import appserver.AccountApi;
import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

public final class WeChat {
    static final String PACKAGE = "com.tencent.mm";
    private static boolean installed;
    /** The newest request the app sent to WeChat, until answered. */
    private static Intent asked;

    private WeChat() {
    }

    /** WeChat is installed on the phone, as the SDK checks it. */
    public static void install() throws ReflectiveOperationException {
        // WeChat's certificate, read from the SDK that checks it
        java.lang.reflect.Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", com.tencent.mm.opensdk.constants.Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, "com.tencent.mm.ui.LauncherUI");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        installed = true;
    }

    /** Takes an intent started for WeChat's package and prints what the app asked; false for any other. */
    public static boolean takes(Intent intent) {
        if (!installed || intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) return false;
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH: {
                SendAuth.Req req = new SendAuth.Req(extras);
                System.out.println("wechat asked: authorize " + req.scope + " (state " + req.state + ", transaction " + req.transaction + ")");
                break;
            }
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: {
                SendMessageToWX.Req req = new SendMessageToWX.Req(extras);
                System.out.println("wechat asked: share to " + (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "Moments" : "a chat")
                        + ": \"" + req.message.title + "\" / \"" + req.message.description + "\""
                        + (req.message.mediaObject instanceof WXWebpageObject ? " " + ((WXWebpageObject) req.message.mediaObject).webpageUrl
                        : " (" + req.message.mediaObject.getClass().getSimpleName() + ")"));
                break;
            }
            case ConstantsAPI.COMMAND_PAY_BY_WX: {
                PayReq req = new PayReq();
                req.fromBundle(extras);
                System.out.println("wechat asked: pay prepay id " + req.prepayId + " (partner " + req.partnerId + ", package " + req.packageValue + ")");
                break;
            }
            default:
                // WeChat opened without a request (its launcher): nothing to answer
                System.out.println("wechat opened: " + intent.getComponent().getClassName());
                return true;
        }
        asked = intent;
        return true;
    }

    /**
     * WeChat answers the newest request: a login or bind with a new identity's auth code (ok) or a cancel,
     * a share sent (ok) or cancelled, a payment never paid: failed (ok) or cancelled.
     */
    public static void answer(boolean ok) throws Exception {
        if (asked == null) throw new IllegalStateException("WeChat was asked nothing");
        Bundle extras = asked.getExtras();
        String app = extras.getString("_mmessage_appPackage");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app;
        String content = extras.getString("_mmessage_content");
        args.content = content == null ? null : content.replace("weixin://sendreq", "weixin://sendresp");
        BaseResp resp;
        switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH: {
                SendAuth.Req req = new SendAuth.Req(extras);
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.state = req.state;
                if (ok) auth.code = AccountApi.authorize(AppServer.start());
                resp = auth;
                break;
            }
            case ConstantsAPI.COMMAND_PAY_BY_WX: {
                PayReq req = new PayReq();
                req.fromBundle(extras);
                PayResp pay = new PayResp();
                pay.prepayId = req.prepayId;
                pay.extData = req.extData;
                // never paid, whatever the command says: failed, or cancelled
                pay.errCode = ok ? BaseResp.ErrCode.ERR_COMM : BaseResp.ErrCode.ERR_USER_CANCEL;
                resp = pay;
                args.targetClassName = app + ".wxapi.WXPayEntryActivity";
                args.content = "weixin://sendresp?appid=" + req.appId;
                break;
            }
            default:
                resp = new SendMessageToWX.Resp();
        }
        resp.transaction = extras.getString("_wxapi_basereq_transaction");
        if (!ok && resp.errCode == 0) resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        asked = null;
        System.out.println("wechat answers: " + resp.getClass().getSimpleName() + " errCode " + resp.errCode);
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        if (!MMessageActV2.send(wechat, args)) throw new IllegalStateException("WeChat's answer was not sent");
    }
}
