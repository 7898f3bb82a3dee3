// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.d;

/** One-click login result listener. */
public interface e {
    void a(int code, String result);
}
