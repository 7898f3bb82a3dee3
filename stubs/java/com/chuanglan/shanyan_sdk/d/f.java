// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.d;

/** Auth-page open result listener. */
public interface f {
    void a(int code, String result);
}
