// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.d;

import android.content.Context;
import android.view.View;

/** Click listener of a custom view added to the auth page. */
public interface g {
    void a(Context context, View view);
}
