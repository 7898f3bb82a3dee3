// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk;

public final class AuthState {
    public static volatile long startTime;

    private AuthState() {
    }
}
