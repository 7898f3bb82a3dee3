// Stand-in for the Meiqia customer-service SDK (not served by any registry); not the vendor's code.
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.callback.MQActivityLifecycleCallback;

/**
 * Starts the customer-service SDK. No service answers this stand-in, so a start always fails; the
 * chat screen's lifecycle callback is kept.
 */
public final class MQConfig {
    private static MQActivityLifecycleCallback lifecycleCallback;

    private MQConfig() {
    }

    public static void init(Context context, String appKey, OnInitCallback callback) {
        if (callback != null) {
            callback.onFailure(-1, "customer service not available");
        }
    }

    public static void setActivityLifecycleCallback(MQActivityLifecycleCallback callback) {
        lifecycleCallback = callback;
    }

    public static MQActivityLifecycleCallback getActivityLifecycleCallback() {
        return lifecycleCallback;
    }
}
