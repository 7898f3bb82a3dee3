// Stand-in for the Meiqia customer-service SDK (not served by any registry); not the vendor's code.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.meiqia.meiqiasdk.callback.MQActivityLifecycleCallback;
import com.meiqia.meiqiasdk.util.MQConfig;

/** The customer-service chat screen: an empty page that reports its lifecycle to the app. */
public class MQConversationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent's extras (customizedId, clientInfo) are never read here, unlike Meiqia's
        // screen, which opens the conversation for the client they name.
        super.onCreate(savedInstanceState);
        MQActivityLifecycleCallback callback = MQConfig.getActivityLifecycleCallback();
        if (callback != null) {
            callback.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MQConfig.getActivityLifecycleCallback() != null) {
            MQConfig.getActivityLifecycleCallback().onActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MQConfig.getActivityLifecycleCallback() != null) {
            MQConfig.getActivityLifecycleCallback().onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MQConfig.getActivityLifecycleCallback() != null) {
            MQConfig.getActivityLifecycleCallback().onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MQConfig.getActivityLifecycleCallback() != null) {
            MQConfig.getActivityLifecycleCallback().onActivityStopped(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (MQConfig.getActivityLifecycleCallback() != null) {
            MQConfig.getActivityLifecycleCallback().onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MQConfig.getActivityLifecycleCallback() != null) {
            MQConfig.getActivityLifecycleCallback().onActivityDestroyed(this);
        }
    }
}
