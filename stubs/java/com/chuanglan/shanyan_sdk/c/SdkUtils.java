// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.c;

import android.content.Context;

import java.util.UUID;

public final class SdkUtils {
    private SdkUtils() {
    }

    /** Makes sure the install id ("uuid" in SpHelper) exists, creating a random one if missing. */
    public static void prepare(Context context) {
        String uuid = (String) SpHelper.get(context, "uuid", "");
        if (!StringUtils.isNotEmpty(uuid)) {
            SpHelper.put(context, "uuid", UUID.randomUUID().toString());
        }
    }
}
