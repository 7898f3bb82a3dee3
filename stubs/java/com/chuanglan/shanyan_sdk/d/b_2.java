// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.d;

/** Prefetch (phone-number pre-fetch) result listener. */
public interface b_2 {
    void a(int code, String result);
}
