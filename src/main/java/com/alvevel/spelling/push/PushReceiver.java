/*
 * Handles the push service's client-id, push, connection-broken and heartbeat broadcasts. These
 * can arrive through this manifest receiver and also through the in-process dynamicReceiver. Both
 * paths feed handlePushIntent, which drops any aid it has already seen, updates isPushConnected,
 * and posts a kPushConnectStateChange event. It then passes client ids to PushBinder, turns
 * heartbeats into a bind check, and starts chat polling on pushes. All state is static, so both
 * receivers share it.
 */
package com.alvevel.spelling.push;

import de.greenrobot.event.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.weldalor.push.a.PushManager;

import com.alvevel.spelling.app.AppServices;

import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.Logger;

import java.util.HashSet;

public class PushReceiver extends BroadcastReceiver {
    private static boolean isPushConnected = false;
    /**
     * Holds every aid handled so far; entries are never removed.
     */
    private static final HashSet<Long> seenActionIds = new HashSet<>();
    private static final HashSet<Long> pushIds = new HashSet<>();

    private static final BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("DynamicReceiver action: " + intent.getAction());
            handlePushIntent(intent);
        }
    };

    /**
     * Registers with the LocalBroadcastManager of PushManager.application, so only broadcasts sent
     * through that in-process manager reach dynamicReceiver.
     */
    public static void registerDynamicReceiver(Context context) {
        IntentFilter minorFilter = new IntentFilter();
        minorFilter.addAction(PushManager.getClientIdAction());
        minorFilter.addAction(PushManager.getPushAction());
        minorFilter.addAction(PushManager.getBrokenAction());
        minorFilter.addAction(PushManager.getHeartbeatAction());
        LocalBroadcastManager.getInstance(PushManager.application).registerReceiver(dynamicReceiver, minorFilter);
    }

    private static void handlePushIntent(Intent intent) {
        String action = intent.getAction();
        // The push connection gives every broadcast its own aid (PushManager.nextUniqueTime).
        long id = intent.getLongExtra("aid", 0);
        // 保证每个action只响应一次
        if (!seenActionIds.add(id)) {
            return;
        }

        // Client-id, heartbeat and push broadcasts mark the connection as up, and the broken
        // action marks it as down. Any other action leaves the flag unchanged.
        if (PushManager.getClientIdAction().equals(action) || PushManager.getHeartbeatAction().equals(action) || PushManager.getPushAction().equals(action)) {
            Logger.info("sIsPushConnected = true");
            isPushConnected = true;
        }

        if (PushManager.getBrokenAction().equals(action)) {
            Logger.info("sIsPushConnected = false");
            isPushConnected = false;
        }

        // Posted for every new aid, even when the flag did not change.
        EventBus.getDefault().post(new EnumHolder(PushEvent.kPushConnectStateChange));

        Logger.info("action: " + action + ", actionId: " + id + ", isPushConnected: " + isPushConnected);
        // Each action reaches at most one branch; the broken action only updates the connection
        // state.
        if (PushManager.getClientIdAction().equals(action)) {
            String clientId = intent.getStringExtra("client_id");
            PushBinder.getInstance().saveClientId(clientId);
        } else if (PushManager.getHeartbeatAction().equals(action)) {
            PushBinder.getInstance().checkBindState();
        } else if (PushManager.getPushAction().equals(action)) {
            // A push tells that messages wait on the server: the chat list syncs them in.
            AppServices.getChatManager().startPolling();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("StaticReceiver action: " + intent.getAction());
        handlePushIntent(intent);
    }

    public enum PushEvent {
        kPushConnectStateChange,
    }
}
