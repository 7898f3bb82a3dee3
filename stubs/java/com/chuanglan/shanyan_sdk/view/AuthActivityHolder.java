// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.view;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Holds the auth-page activity, if one is showing. */
public final class AuthActivityHolder {
    public static volatile WeakReference<Activity> activityRef;

    private AuthActivityHolder() {
    }
}
