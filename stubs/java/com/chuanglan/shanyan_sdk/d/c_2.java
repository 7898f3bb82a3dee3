// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.d;

/** Init result listener. */
public interface c_2 {
    void a(int code, String result);
}
