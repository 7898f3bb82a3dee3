/*
 * Drives a phone-binding flow through the OneKeyLogin (Shanyan) SDK. startOneKeyLogin() builds a
 * custom auth page and asks the SDK for phone info. It then maps each SDK listener event onto the
 * caller's Callback2, with analytics reports alongside. Every callback use is null-checked, so a
 * null Callback2 still dismisses pages, shows toasts and reports. Only the dismiss, toast and
 * report steps run in that case.
 */
package com.alvevel.spelling.account.landing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.grayfeature.FeatureConfig;

import com.chuanglan.shanyan_sdk.d.g;
import com.chuanglan.shanyan_sdk.e.a_2;
import com.alvevel.spelling.R;
import com.alvevel.spelling.util.tracking.ClickTracker;
import com.obvalia.account.onekey.OneKeyLogin;
import com.obvalia.log.LogReporter2;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.toast.ToastUtils;

public class ShanyanLoginHelper {

    public boolean isShanyanBind() {
        // The feature is looked up, but one-key binding is currently always off.
        if (FeatureConfig.getInstance().findFeature("shanyan_bind") != null) {
        }
        return false;
    }

    /**
     * Does nothing at all when activity is null, and no callback fires. Otherwise the page
     * returned by buildAuthPage() is passed to the SDK together with the listener.
     */
    public void startOneKeyLogin(final Activity activity, final Callback2 callback) {


        if (activity != null) {
            OneKeyLogin.getPhoneInfo(new OneKeyLogin.LoginListener() {
                @Override
                public void onPhoneInfoSuccess(int i, String s) {
                }

                @Override
                public void onPhoneInfoFail(int i, String s) {
                    if (callback != null) {
                        try {
                            // A failure message that contains both "200005" and "READ_PHONE_STATE"
                            // is reported as code 200005. This lets the caller tell a missing
                            // phone-state permission apart from other failures. Every other
                            // failure passes the SDK's own code through unchanged.
                            if (s != null && s.contains("200005") && s.contains("READ_PHONE_STATE")) {
                                i = 200005;
                            }
                        } catch (Exception e) {

                        }
                        callback.onError(i);
                    }
                }

                // The callback is told the verify page is showing before the click event is
                // tracked.
                @Override
                public void onAuthStatusSuccess(int i, String s) {
                    if (callback != null) {
                        callback.onVerifyPageShown();
                    }
                    ClickTracker.trackEvent("Login_Page", "进入闪验页面");
                }

                @Override
                public void onAuthStatusFail(int i, String s) {
                    if (callback != null) {
                        callback.onError(i);
                    }
                }

                // The callback runs before the auth page is dismissed, and both the "bind
                // succeeded" and "clicked bind" events are reported.
                @Override
                public void onLoginSuccess(String s) {
                    if (callback != null) {
                        callback.onBindSuccess();
                    }
                    OneKeyLogin.dismissAuthPage();
                    UmengReporter.report(activity, "Login_Page", "在闪验页面绑定手机号成功");
                    UmengReporter.report(activity, "Login_Page", "在闪验页面点击绑定");
                }

                // Shows the SDK's error text s as a long toast and logs the failure under the
                // "one_key_login" module. It then reports the same "clicked bind" event that the
                // success path reports.
                @Override
                public void onLoginError(String s) {
                    if (callback != null) {
                        callback.onBindFail();
                    }
                    OneKeyLogin.dismissAuthPage();
                    ToastUtils.showLong(s);
                    LogReporter2.logModule("one_key_login", "getPhoneNumberFail");
                    UmengReporter.report(activity, "Login_Page", "在闪验页面点击绑定");
                }

                // A closed auth page is reported to the caller as onChangePhone and the page is
                // dismissed.
                @Override
                public void onAuthPageClosed(int i, String s) {
                    if (callback != null) {
                        callback.onChangePhone();
                    }
                    OneKeyLogin.dismissAuthPage();
                }
            }, buildAuthPage(activity, callback));
        }
    }

    /**
     * Creates the title, phone icon, back image and change-phone link as plain views with
     * RelativeLayout params, then hands them to the SDK's builder. The back image and the link
     * each come with their own click handler. The title and the phone icon have none.
     */
    private a_2 buildAuthPage(final Activity activity, final Callback2 callback) {

        // margin serves as the left inset for the title, phone and back views, as the right inset
        // for the change-phone link, and twice over in the width passed to the builder.
        int margin = DeviceUtils.dpToPx(20, activity);
        int phoneMargin = DeviceUtils.dpToPx(182, activity);

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.bindphone));
        title.setTextColor(ContextCompat.getColor(activity, R.color.text_color_33));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams xs_title = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        xs_title.leftMargin = margin;
        xs_title.topMargin = DeviceUtils.dpToPx(24, activity);
        title.setLayoutParams(xs_title);

        ImageView phone = new ImageView(activity);
        phone.setImageResource(R.drawable.shan_yan_phone);
        RelativeLayout.LayoutParams xs_phone = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        xs_phone.leftMargin = margin;
        xs_phone.topMargin = phoneMargin;
        phone.setLayoutParams(xs_phone);


        ImageView back = new ImageView(activity);
        back.setImageResource(R.drawable.shan_yan_back);
        RelativeLayout.LayoutParams xs_back = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        xs_back.leftMargin = margin;
        xs_back.topMargin = DeviceUtils.dpToPx(12, activity);
        back.setLayoutParams(xs_back);
        // Dismisses the auth page, then calls onChangePhone. It is passed to the builder together
        // with the back image.
        g dblLogin = new g() {
            @Override
            public void a(Context context, View view) {
                OneKeyLogin.dismissAuthPage();
                if (callback != null) {
                    callback.onChangePhone();
                }
            }
        };

        TextView changePhone = new TextView(activity);

        changePhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        changePhone.setTextColor(ContextCompat.getColor(activity, R.color.main_blue));
        changePhone.setText(activity.getString(R.string.change_phone));
        changePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        changePhone.getPaint().setAntiAlias(true);

        RelativeLayout.LayoutParams xs_changePhone = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The link is aligned to the parent's right edge and inset by margin.
        xs_changePhone.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        xs_changePhone.rightMargin = margin;
        xs_changePhone.topMargin = DeviceUtils.dpToPx(220, activity);
        changePhone.setLayoutParams(xs_changePhone);

        // Dismisses the auth page, calls onBindFail (not onChangePhone), then reports the
        // change-phone click. It is attached to the changePhone link.
        g changPhoneLogin = new g() {
            @Override
            public void a(Context context, View view) {
                OneKeyLogin.dismissAuthPage();
                if (callback != null) {
                    callback.onBindFail();
                }
                UmengReporter.report(activity, "Login_Page", "在闪验页面点击更换手机号");
            }
        };

        // One width value is derived from the screen rather than fixed. If dpToPx(20) yields 60
        // and the smaller screen side is 1080 px, it is pxToDp(1080 - 120) = pxToDp(960), cast to
        // int.
        return new a_2.a_3()
                .a(-1)
                .a(back, false, true, dblLogin)
                .a(true)
                .b(-1)
                .a(title, false, false, null)
                .a(phone, false, false, null)
                .d(ContextCompat.getColor(activity, R.color.text_color_33))
                .g(18)
                .f(78)
                .e(182)
                .a(changePhone, false, false, changPhoneLogin)
                .a(activity.getString(R.string.bind_phone_and_login))
                .k((int) DeviceUtils.pxToDp(DeviceUtils.getSmallerScreenSize(activity) - margin * 2, activity))
                .l(48)
                .a(activity.getDrawable(R.drawable.bg_blue_corner_24))
                .j(Color.WHITE)
                .h(18)
                .i(270)
                .c(0)
                .n(38)
                .p(ContextCompat.getColor(activity, R.color.text_color_99))
                .o(10)
                .a(ContextCompat.getColor(activity, R.color.text_color_99), ContextCompat.getColor(activity, R.color.main_blue))
                .m(48)
                .b(true)
                .a();
    }

    /**
     * Each method is invoked from the SDK listener or the custom click handlers above. onError
     * receives either the SDK's code or 200005.
     */
    public interface Callback2 {
        void onVerifyPageShown();

        void onError(int error);

        void onBindSuccess();

        void onBindFail();

        void onChangePhone();
    }
}
