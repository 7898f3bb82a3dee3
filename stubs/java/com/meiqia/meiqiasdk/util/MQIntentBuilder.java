// Stand-in for the Meiqia customer-service SDK's conversation intent builder (no registry serves
// the SDK). Written from the app's one caller (ChatActivity's customer-service branch): it keeps the
// customer id and client info and builds an intent naming the SDK's conversation screen, which this
// build does not hold; nothing is sent anywhere.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class MQIntentBuilder {
    public static final String ACTION_CONVERSATION = "com.meiqia.meiqiasdk.CONVERSATION";

    private final Context context;
    private String customizedId;
    private HashMap<String, String> clientInfo;

    public MQIntentBuilder(Context context) {
        this.context = context;
    }

    public MQIntentBuilder setCustomizedId(String customizedId) {
        this.customizedId = customizedId;
        return this;
    }

    public MQIntentBuilder setClientInfo(HashMap<String, String> clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(ACTION_CONVERSATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("customizedId", customizedId);
        intent.putExtra("clientInfo", clientInfo);
        return intent;
    }
}
