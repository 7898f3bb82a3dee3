/*
 * Drives the account screens under Robolectric against a loopback AppServer that is created before
 * each test. Activities are built directly. Fields are filled through their inner et_input edit
 * texts, clicks drain the main looper on both sides, and results are handed back by hand with
 * receiveResult. Loopback.await polls for asynchronous outcomes such as toasts, finishing screens
 * and server state, while server helpers expose the SMS codes, captchas and user records the flows
 * leave behind. The WeChat tests reach into the SDK's objects by reflection. Helpers at the end
 * share the click, type, open, login and wait-for-start steps.
 */
package com.alvevel.spelling.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.account.InputPhoneNumberActivity;
import com.alvevel.spelling.account.account.InputRegisterInfoActivity;
import com.alvevel.spelling.account.account.InputVerifyCodeActivity;
import com.alvevel.spelling.account.account.LoginActivity;
import com.alvevel.spelling.account.account.ModifyPasswordActivity;
import com.alvevel.spelling.account.account.ModifyPhoneNumberActivity;
import com.alvevel.spelling.account.account.SetPasswordActivity;
import com.alvevel.spelling.account.landing.LandingActivity;
import com.alvevel.spelling.account.landing.LoginQrCodeActivity;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.setting.view.SettingsActivity;
import com.alvevel.spelling.start.RealTabs;
import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.alvevel.spelling.thirdpart.WechatLoginManager;
import com.alvevel.spelling.ui.picture.PhotoCatalogLoader;
import com.alvevel.spelling.wxapi.WXEntryActivity;
import com.obvalia.Loopback;
import com.obvalia.account.UserAccount;
import com.obvalia.account.VerifyCodeRequest;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import cn.cydevex.web.WebBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;

import appserver.AccountApi;
import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens from the landing on: log in, SMS codes, register, passwords, phone, third-party login, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class})
public class AccountScreensTest {
    // Tests read SMS codes, stored users and recorded calls from this server.
    private AppServer server;

    // Each test gets a new server before settle, so the tests do not share server state.
    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        Loopback.settle();
    }

    /** Consent, then a deep link's authCode of a new child logs in and asks for a phone; cancelling that logs out. */
    @Test
    public void landingAuthCodeLoginOfNewChildAsksPhoneAndCancelLogsOut() throws Exception {
        // The link carries authCode ra-code-new. Setting LandingActivity as the class makes the
        // VIEW intent explicit, so buildActivity launches the landing with this data.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("spelling-app://app-vendor.example/applinks?authCode=ra-code-new"))
                .setClass(RuntimeEnvironment.getApplication(), LandingActivity.class);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, link).setup().get();
        // The consent dialog shown on setup must be accepted before the landing acts on the link's
        // code.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        // A new child's login makes the landing ask for phone binding for a result. Request code 3
        // is checked here and again in the forced-binding test.
        ShadowActivity.IntentForResult bind = awaitStarted(landing, ModifyPhoneNumberActivity.class);
        // The child's id is kept so that after cancelling, the new guest can be shown to have a
        // different id.
        long child = AppServices.getAccountManager().getUserId();
        assertFalse(AppServices.getAccountManager().isGuest());
        assertEquals(3, bind.requestCode);

        // Answering that same start with RESULT_CANCELED is what leads the landing to log out.
        shadowOf(landing).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);
        // A guest flag together with a non-zero id means a new guest session exists, not just that
        // the child was dropped.
        Loopback.await(() -> AppServices.getAccountManager().isGuest() && AppServices.getAccountManager().getUserId() != 0);
        assertTrue(child != AppServices.getAccountManager().getUserId());
    }

    /** An empty password and a wrong one show the code's messages; the right one ends with RESULT_OK. */
    @Test
    public void phoneLoginRefusesEmptyAndWrongPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The phone is filled first, with no password, so the first confirm can only fail on the
        // missing password.
        type(login, R.id.input_phone, "13800000000");
        click(login.findViewById(R.id.text_confirm));
        // The expected text is the app's own tips_input_password resource, shown as the latest
        // toast.
        Loopback.await(() -> login.getString(R.string.tips_input_password).equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.input_password, "654321");
        click(login.findViewById(R.id.text_confirm));
        // This message is matched as a literal string, not as a resource.
        Loopback.await(() -> "wrong phone number or password".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.input_password, "123456");
        click(login.findViewById(R.id.text_confirm));
        // The right password finishes the screen. The result and user id are read only after
        // isFinishing turns true.
        Loopback.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // 1000000 is the account the server holds for 13800000000 with password 123456, and the
        // same id is expected in the WeChat QR test.
        assertEquals(1000000L, AppServices.getAccountManager().getUserId());
    }

    /** The login screen's "force bind phone" result 2 takes the landing to phone binding. */
    @Test
    public void forcedPhoneBindingLoginGoesToPhoneBinding() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The landing starts LoginActivity for a result. Its intent is reused below to build that
        // screen and later to answer it.
        click(landing.findViewById(R.id.btnLogin));
        ShadowActivity.IntentForResult asked = awaitStarted(landing, LoginActivity.class);
        LoginActivity login = open(LoginActivity.class, asked.intent);
        type(login, R.id.input_phone, "13800000010");
        type(login, R.id.input_password, "123456");
        click(login.findViewById(R.id.text_confirm));
        // Number 13800000010 makes login finish with result code 2 rather than RESULT_OK.
        Loopback.await(login::isFinishing);
        assertEquals(2, shadowOf(login).getResultCode());
        // Passing code 2 back to the landing is what starts phone binding, again with request code
        // 3.
        shadowOf(landing).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        assertEquals(3, awaitStarted(landing, ModifyPhoneNumberActivity.class).requestCode);
    }

    /** A code goes to the phone; a wrong code is refused; a resend asks for the picture captcha first; the right code opens the profile form. */
    @Test
    public void smsCodeWithCaptchaOnResendAndWrongCodeRefused() throws Exception {
        InputPhoneNumberActivity phone = Robolectric.buildActivity(InputPhoneNumberActivity.class).setup().get();
        type(phone, R.id.input_phone, "13900000005");
        click(phone.findViewById(R.id.text_confirm));
        // The verify screen is built from the intent the phone screen started, so it sees the same
        // extras.
        InputVerifyCodeActivity verify = open(InputVerifyCodeActivity.class, awaitStarted(phone, InputVerifyCodeActivity.class).intent);
        // A code recorded for 86 and this number shows that the first send needed no picture
        // captcha.
        assertNotNull(server.smsCode("86", "13900000005"));
        // 000000 is expected to be refused, and the refusal is the tips_verify_code_error resource
        // shown as a toast.
        type(verify, R.id.input_text_code, "000000");
        click(verify.findViewById(R.id.text_confirm));
        Loopback.await(() -> verify.getString(R.string.tips_verify_code_error).equals(ShadowToast.getTextOfLatestToast()));

        // The resend control is the text_right view inside the code input's composite layout.
        TextView resend = verify.findViewById(R.id.input_text_code).findViewById(R.id.text_right);
        click(resend);
        View captcha = verify.findViewById(R.id.input_img_code);
        // A resend does not send at once. The picture-code input becomes visible first.
        Loopback.await(() -> captcha.getVisibility() == View.VISIBLE);
        // the digits the picture shows
        Field shown = InputVerifyCodeActivity.class.getDeclaredField("pictureCodeId");
        // pictureCodeId is private to the activity, so reflection reads it, and AccountApi.captcha
        // turns it into the digits to type.
        shown.setAccessible(true);
        type(verify, R.id.input_img_code, appserver.AccountApi.captcha(shown.getLong(verify)));
        // The current code is remembered so the wait below can tell when the resend with captcha
        // has produced a new one.
        String first = server.smsCode("86", "13900000005");
        click(resend);
        Loopback.await(() -> !first.equals(server.smsCode("86", "13900000005")));
        // The newest code is read from the server again, because the earlier one was replaced.
        type(verify, R.id.input_text_code, server.smsCode("86", "13900000005"));
        click(verify.findViewById(R.id.text_confirm));
        Intent form = awaitStarted(verify, InputRegisterInfoActivity.class).intent;
        // The form started after verification gets the phone number as its phone extra.
        assertEquals("13900000005", form.getStringExtra("phone"));
    }

    /** The profile with a picked and cropped avatar, gender, nickname, birthday and password registers, and the avatar is uploaded. */
    @Test
    public void registerWithAvatarStoresProfile() throws Exception {
        // The code comes straight from the account service, without going through the phone and
        // verify screens.
        sendCode("13900000006");
        // The form receives phone, countryCode and VerificationCode extras, and the code is read
        // back from the server.
        Intent extras = new Intent().putExtra("phone", "13900000006").putExtra("countryCode", "86")
                .putExtra("VerificationCode", server.smsCode("86", "13900000006"));
        InputRegisterInfoActivity form = open(InputRegisterInfoActivity.class, extras);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kid.png");
        // A real 40x40 PNG is written to the cache directory so the picking and cropping steps
        // have an image file to work on.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoCatalogLoader.PhotoItem item = new PhotoCatalogLoader.PhotoItem();
        // PhotoItem's path field is private, so reflection points it at the written file.
        Field path = PhotoCatalogLoader.PhotoItem.class.getDeclaredField("path");
        path.setAccessible(true);
        path.set(item, picture.getPath());
        ArrayList<PhotoCatalogLoader.PhotoItem> pics = new ArrayList<>();
        pics.add(item);
        // the permission is granted and the picker answers with the picked picture
        shadowOf(form).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(form.findViewById(R.id.ivSelectAvatar));
        ShadowActivity.IntentForResult picker = awaitStarted(form, com.alvevel.spelling.ui.picture.SelectLocalPicturesActivity.class);
        // The picker answers with the one-item list under pics. The form then starts further
        // activities, the crop among them.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("pics", pics));
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        while (crop != null && crop.requestCode != 1001) crop = shadowOf(form).getNextStartedActivityForResult();
        // The crop activity is really built from the form's intent. Whatever result code and
        // intent it set during setup are handed back to the form unchanged.
        Activity cropper = Robolectric.buildActivity(com.android.camera.CropImage.class, crop.intent).setup().get();
        shadowOf(form).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Female is stored on the server as gender 2, checked below.
        click(form.findViewById(R.id.tvFemale));
        type(form, R.id.etNickname, "Mia");
        click(form.findViewById(R.id.etBirthday));
        // Idling lets the birthday click's dialog appear before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 2018, 4, 1 sets 1 May 2018.
        date.updateDate(2018, 4, 1);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        type(form, R.id.etPassword, "abc123");
        click(form.findViewById(R.id.text_confirm));
        // The form finishes once registration is done. The new user's record is then read from the
        // server by the signed-in id.
        Loopback.await(form::isFinishing);
        Map<String, Object> user = server.user(AppServices.getAccountManager().getUserId());
        assertEquals("13900000006", user.get("phone"));
        Map<?, ?> info = (Map<?, ?>) user.get("member_info");
        assertEquals("Mia", info.get("name"));
        assertEquals(2L, ((Number) info.get("gender")).longValue());
        // An avatar value containing /files/ shows that the cropped picture was uploaded and its
        // address stored.
        assertTrue(String.valueOf(info.get("avatar")).contains("/files/"));
    }

    /** A reset password and then a changed one log in; the password before each does not. */
    @Test
    public void resetThenChangedPasswordLogsInAndOldDoesNot() throws Exception {
        // Gets a code for the number the same way as registration, by asking the service directly.
        sendCode("13800000011");
        // The reset screen reads the phone from keyPhone and the code from keyVeritifyCode. These
        // extra names are spelled exactly as the screen reads them.
        Intent reset = new Intent().putExtra("countryCode", "86").putExtra("keyPhone", "13800000011")
                .putExtra("keyVeritifyCode", server.smsCode("86", "13800000011"));
        SetPasswordActivity set = open(SetPasswordActivity.class, reset);
        ((EditText) set.findViewById(R.id.et_password)).setText("abc12345");
        click(set.findViewById(R.id.text_confirm));
        // Setting the password also leaves the app signed in as 900011, the account behind
        // 13800000011.
        Loopback.await(set::isFinishing);
        assertEquals(900011L, AppServices.getAccountManager().getUserId());
        // login only reports whether the server accepted the pair. The old password must now fail
        // and the new one must pass.
        assertFalse(login("13800000011", "123456"));
        assertTrue(login("13800000011", "abc12345"));

        // An empty intent is enough, and the change applies to the account signed in at this
        // point.
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, new Intent());
        ((EditText) modify.findViewById(R.id.et_password)).setText("xyz12345");
        click(modify.findViewById(R.id.text_confirm));
        Loopback.await(modify::isFinishing);
        // After the change, only xyz12345 is accepted, not the reset password.
        assertFalse(login("13800000011", "abc12345"));
        assertTrue(login("13800000011", "xyz12345"));
    }

    /** Changing the phone sends a code to the new number, and the code changes it. */
    @Test
    public void changePhoneThroughSmsCode() throws Exception {
        // Signs in as the owner of 13800000012, whose record, user 900012, is read at the end.
        assertTrue(login("13800000012", "123456"));
        // The old number is passed as old_phone_number. The code goes to the new number, so the
        // server is asked for 13700000007's code.
        ModifyPhoneNumberActivity modify = open(ModifyPhoneNumberActivity.class, new Intent().putExtra("old_phone_number", "13800000012"));
        type(modify, R.id.input_phone, "13700000007");
        click(modify.findViewById(R.id.text_confirm));
        InputVerifyCodeActivity verify = open(InputVerifyCodeActivity.class, awaitStarted(modify, InputVerifyCodeActivity.class).intent);
        type(verify, R.id.input_text_code, server.smsCode("86", "13700000007"));
        click(verify.findViewById(R.id.text_confirm));
        Loopback.await(verify::isFinishing);
        // The verify screen finishes with RESULT_OK, and the server's record for 900012 now holds
        // the new number.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals("13700000007", server.user(900012L).get("phone"));
    }

    /** Log out from Settings completes with no push client bound, and the tab host takes the app to the landing as a new guest. */
    @Test
    public void settingsLogoutGoesToLandingAsNewGuest() throws Exception {
        // login with only a password uses the default number 13800000000.
        assertTrue(login("123456"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // the push connection has given no client id yet
        AppServices.getSharedPreferences().edit().remove("PushBinder.ClientID").commit();
        click(settings.findViewById(R.id.tvLogout));
        // Logout is complete once a new guest with a non-zero id is in place.
        Loopback.await(() -> AppServices.getAccountManager().isGuest() && AppServices.getAccountManager().getUserId() != 0);
        // Settings starts MainActivity. Building that tab host while signed in as a guest makes it
        // start the landing next.
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity tabs = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(LandingActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    /** A QQ login ends with the QQ stand-in's cancel; the login screen stays. */
    @Test
    public void qqLoginEndsCancelled() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The button's login answers with cancel. The screen stays open and the account stays a
        // guest.
        click(login.findViewById(R.id.img_qq));
        assertFalse(login.isFinishing());
        assertTrue(AppServices.getAccountManager().isGuest());
    }

    /**
     * On a large screen without WeChat the WeChat login shows the stand-in's QR; once another
     * phone's WeChat scans and confirms it, the SDK's poll hands over the auth code and the app logs in.
     */
    @Test
    @Config(qualifiers = "large")
    public void wechatQrLoginOnLargeScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On this large screen with WeChat absent, the WeChat button starts LoginQrCodeActivity
        // for a result.
        click(login.findViewById(R.id.img_wx));
        ShadowActivity.IntentForResult shown = awaitStarted(login, LoginQrCodeActivity.class);
        LoginQrCodeActivity qr = open(LoginQrCodeActivity.class, shown.intent);
        // The QR image is already loaded before anything scans it.
        assertNotNull(((ImageView) qr.findViewById(R.id.img_code)).getDrawable());
        // AccountApi.scanQr plays the other phone's scan and confirm on the server, which lets the
        // SDK's poll return the auth code.
        AccountApi.scanQr(server);
        Loopback.await(qr::isFinishing);
        // The QR screen's result is passed to login by hand. From there login must finish with
        // RESULT_OK as user 1000000.
        shadowOf(login).receiveResult(shown.intent, shadowOf(qr).getResultCode(), null);
        Loopback.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1000000L, AppServices.getAccountManager().getUserId());
    }

    /**
     * A page's WeChat bind asks WeChat with a "bind" transaction, and WeChat's answer,
     * sent by the SDK's own code to WXEntryActivity, binds the account on the stand-in.
     */
    @Test
    public void pageWechatBindWithAuthReply() throws Exception {
        assertTrue(login("123456"));
        // WeChat (not installed here) receives the request the app sends through the SDK
        SendAuth.Req[] asked = {null};
        // ThirdPartChecker's singleton keeps the SDK object in a private api field. The real
        // object is saved in sdk before it is replaced.
        Field api = ThirdPartChecker.class.getDeclaredField("api");
        api.setAccessible(true);
        IWXAPI sdk = (IWXAPI) api.get(ThirdPartChecker.getInstance());
        // The proxy passes every call except sendReq on to the real SDK. For sendReq it records
        // the request and reports success, so the bind request is captured here.
        api.set(ThirdPartChecker.getInstance(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("sendReq")) return method.invoke(sdk, args);
                    asked[0] = (SendAuth.Req) args[0];
                    return true;
                }));
        // bound turns true only in onSuccess. onError and onCancel leave it false, so only a
        // successful bind ends the final wait.
        boolean[] bound = {false};
        ((WechatLoginManager) WebBridge.instance).dispatch(new WebBridge.Callback2() {
            @Override
            public void onSuccess() {
                bound[0] = true;
            }

            @Override
            public void onError(String errMsg) {
            }

            @Override
            public void onCancel() {
            }
        });
        // errCode 0 marks success, and wx-code-bind is the code the bind sends on. The transaction
        // is copied from the recorded request so the reply answers that same bind.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-bind";
        resp.transaction = asked[0].transaction;
        Bundle answer = new Bundle();
        // The response is written into a bundle in the SDK's own format, then the token key is
        // added beside it.
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // WeChat answers with the SDK's sending code: to the app's .wxapi.WXEntryActivity
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The message targets this app's package, and its content names the sendresp action with
        // the app's WeChat app id.
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=" + ThirdPartChecker.getAppId();
        args.bundle = answer;
        // The wrapper reports WeChat's package name, so the SDK sends the message as if it came
        // from WeChat.
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // send starts an activity through the wrapped application. That start is read back from
        // the application's shadow and must target WXEntryActivity.
        assertTrue(MMessageActV2.send(wechat, args));
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
        // Building WXEntryActivity from that intent lets it process the reply, and the bind then
        // completes through the callback above.
        Robolectric.buildActivity(WXEntryActivity.class, reply).setup();
        Loopback.await(() -> bound[0]);
    }

    // Requests a register-type code with no picture-code id or text, and ignores the callback.
    // Success is judged only by the server holding a code for the number.
    private void sendCode(String phone) throws InterruptedException {
        AppServices.getAccountService().requestVerifyCode("86", phone, VerifyCodeRequest.VerifyCodeType.kRegister, 0L, "", (ok, captcha, id, url, check, msg) -> { });
        Loopback.await(() -> server.smsCode("86", phone) != null);
    }

    // Idles the main looper before the click so pending posts run, and after it so work the click
    // posted runs before the caller goes on.
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Uses the number 13800000000 that the signed-in tests log in with.
    private static boolean login(String password) throws InterruptedException {
        return login("13800000000", password);
    }

    // Logs in through the service without any screen. done[0] marks that the callback ran and
    // done[1] keeps its ok flag, so a refused login returns false instead of waiting forever.
    private static boolean login(String phone, String password) throws InterruptedException {
        boolean[] done = {false, false};
        UserAccount.getInstance().getService().loginWithPhone("86", phone, password, 1, (ok, code, msg) -> {
            done[0] = true;
            done[1] = ok;
        });
        Loopback.await(() -> done[0]);
        return done[1];
    }

    // Each input is a composite view whose inner et_input EditText holds the text. It is set
    // directly, without key events.
    private static void type(Activity activity, int input, String text) {
        ((EditText) activity.findViewById(input).findViewById(R.id.et_input)).setText(text);
    }

    // setClass changes the given intent in place, making it explicit for the screen, so an intent
    // captured from a start can be reused as is.
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Waits until the activity has started that screen for a result; returns that start. */
    private static ShadowActivity.IntentForResult awaitStarted(Activity from, Class<?> screen) throws InterruptedException {
        // Each poll drains every queued start for a result. A later match for the screen
        // overwrites an earlier one, and starts for other screens are used up and no later call
        // sees them.
        ShadowActivity.IntentForResult[] found = {null};
        Loopback.await(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (screen.getName().equals(next.intent.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
