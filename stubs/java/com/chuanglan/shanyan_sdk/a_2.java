// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk;

import android.content.Context;

/**
 * Entry point of the one-click-login SDK. No operator network exists here, so nothing can ever
 * log in: init and prefetch answer CODE_NO_OPERATOR_NETWORK, opening the auth page answers the
 * open listener with the same failure code, and the login listener is never called (no token is
 * ever given). Listeners are called at once on the calling thread.
 */
public final class a_2 {
    public static final int CODE_NO_OPERATOR_NETWORK = 1023;
    private static final String NO_OPERATOR_NETWORK = "no operator network available";

    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    public static a_2 a() {
        return INSTANCE;
    }

    /** Init. */
    public void a(Context context, String appId, com.chuanglan.shanyan_sdk.d.c_2 listener) {
        if (listener != null) {
            listener.a(CODE_NO_OPERATOR_NETWORK, NO_OPERATOR_NETWORK);
        }
    }

    /** Prefetch of the phone number. */
    public void a(com.chuanglan.shanyan_sdk.d.b_2 listener) {
        if (listener != null) {
            listener.a(CODE_NO_OPERATOR_NETWORK, NO_OPERATOR_NETWORK);
        }
    }

    /** Sets the auth-page configuration; the page is never shown here, so it is not kept. */
    public void a(com.chuanglan.shanyan_sdk.e.a_2 authPageConfig) {
    }

    /** Opens the auth page: fails at once; loginListener is never called. */
    public void a(boolean flag, com.chuanglan.shanyan_sdk.d.f openListener,
                  com.chuanglan.shanyan_sdk.d.e loginListener) {
        if (openListener != null) {
            openListener.a(CODE_NO_OPERATOR_NETWORK, NO_OPERATOR_NETWORK);
        }
    }

    /** Finishes the auth page; none is ever open here. */
    public void d() {
    }
}
