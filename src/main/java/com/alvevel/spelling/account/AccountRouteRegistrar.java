/*
 * Registers every account route path with the shared Router singleton each time onRefresh runs,
 * pairing each path with an activity class. Each handler reads its launch arguments from the
 * ParamMap given to Router.open, calls that activity's static start method, and returns true.
 * Callers such as CountryActivity.routeTo and FindPasswordInputPhoneNumberActivity.routeTo put
 * keys like "request_code" into a ParamMap and open the matching path. The key names read here
 * must match those call sites exactly.
 */
package com.alvevel.spelling.account;

import android.app.Activity;

import cn.cydevex.callback.RefreshCallback;

import com.alvevel.spelling.account.account.CountryActivity;
import com.alvevel.spelling.account.account.FindPasswordInputPhoneNumberActivity;
import com.alvevel.spelling.account.account.InputPhoneNumberActivity;
import com.alvevel.spelling.account.account.InputRegisterInfoActivity;
import com.alvevel.spelling.account.account.InputVerifyCodeActivity;
import com.alvevel.spelling.account.account.LoginActivity;
import com.alvevel.spelling.account.account.ModifyPasswordActivity;
import com.alvevel.spelling.account.account.ModifyPhoneNumberActivity;
import com.alvevel.spelling.account.account.SetPasswordActivity;
import com.alvevel.spelling.account.landing.LandingActivity;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

public class AccountRouteRegistrar implements RefreshCallback {

    @Override
    public void onRefresh() {

        // Landing ignores all parameters and never starts for a result.
        Router.getInstance().addRoute("/account/landing", new Router.RouteHandler(LandingActivity.class) {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                LandingActivity.Companion.startLanding(activity);
                return true;
            }
        });
        Router.getInstance().addRoute("/account/login", new Router.RouteHandler(LoginActivity.class) {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                // getInt with a default gives 0 when the key is absent. A 0 code means a plain
                // start, and any other value means a start-for-result with that code; for example,
                // request_code 5 leads to startForResult(activity, 5).
                int requestCode = paramMap.getInt("request_code", 0);

                if (requestCode == 0) {
                    LoginActivity.start(activity);
                } else {
                    LoginActivity.startForResult(activity, requestCode);
                }

                return true;
            }
        });

        Router.getInstance().addRoute("/account/register/phone/countries", new Router.RouteHandler(CountryActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                // CountryActivity.startFromActivity starts for a result only when the code is
                // above 0. A code of 0 or below opens the list without returning the chosen
                // country.
                int requestCode = paramMap.getInt("request_code");
                CountryActivity.startFromActivity(ac, requestCode);
                return true;
            }
        });

        Router.getInstance().addRoute("/account/register/phone", new Router.RouteHandler(InputPhoneNumberActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                // Both "ext_flags" and "request_code" are passed through unchanged, leaving their
                // meaning to InputPhoneNumberActivity.launchWithFlags.
                int flags = paramMap.getInt("ext_flags");
                int requestCode = paramMap.getInt("request_code");
                InputPhoneNumberActivity.launchWithFlags(ac, flags, requestCode);
                return true;
            }
        });


        Router.getInstance().addRoute("/account/register/phone/verifycode", new Router.RouteHandler(InputVerifyCodeActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                // "option" is read with the untyped get and handed over as it is, together with
                // the request code.
                InputVerifyCodeActivity.start(ac, paramMap.get("option"), paramMap.getInt("request_code"));
                return true;
            }
        });

        Router.getInstance().addRoute("/account/register/info", new Router.RouteHandler(InputRegisterInfoActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                // Keys are case-sensitive and mixed in style ("countryCode", "phone",
                // "VerificationCode"), so the sender must use these exact spellings.
                InputRegisterInfoActivity.startForResult(ac, paramMap.getString("countryCode"), paramMap.getString("phone"), paramMap.getString("VerificationCode"), paramMap.getInt("request_code"));
                return true;
            }
        });

        Router.getInstance().addRoute("/account/reset/passwd", new Router.RouteHandler(FindPasswordInputPhoneNumberActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                int requestCode = paramMap.getInt("request_code");
                FindPasswordInputPhoneNumberActivity.startFromActivity(ac, requestCode);
                return true;
            }
        });
        Router.getInstance().addRoute("/account/register/setpasswd", new Router.RouteHandler(SetPasswordActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                String keyPhone = paramMap.getString("keyPhone");
                // The key read here is spelled exactly "keyVeritifyCode", while the phone key is
                // "keyPhone". A sender using any other spelling passes no code.
                String keyVerifyCode = paramMap.getString("keyVeritifyCode");

                SetPasswordActivity.startForResult(ac, paramMap.getString("countryCode"), keyPhone, keyVerifyCode, paramMap.getInt("request_code"));
                return true;
            }
        });
        Router.getInstance().addRoute("/account/modify/phone", new Router.RouteHandler(ModifyPhoneNumberActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                // Besides the extracted old phone, request code and type, the whole ParamMap is
                // forwarded, so the activity can read further keys from it.
                ModifyPhoneNumberActivity.launch(ac, paramMap.getString("old_phone"),
                        paramMap.getInt("request_code"), paramMap.getInt("type"), paramMap);
                return true;
            }
        });
        Router.getInstance().addRoute("/account/modify/passwd", new Router.RouteHandler(ModifyPasswordActivity.class) {
            @Override
            public boolean handle(Activity ac, ParamMap paramMap) {
                // Any parameters, including request_code, are ignored; the default start is always
                // used.
                ModifyPasswordActivity.startDefault(ac);
                return true;
            }
        });
    }
}
