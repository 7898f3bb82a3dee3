// Stand-in for the Meiqia customer-service SDK's conversation intent builder (no registry serves
// the SDK); not the vendor's code. Written from the app's one caller (ChatActivity's customer-service
// branch): it keeps the customer id and client info and builds an intent for the SDK's conversation
// screen (the stand-in com.meiqia.meiqiasdk.activity.MQConversationActivity); nothing is sent.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class MQIntentBuilder {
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
        Intent intent = new Intent();
        intent.setClassName(context, "com.meiqia.meiqiasdk.activity.MQConversationActivity");
        intent.putExtra("customizedId", customizedId);
        intent.putExtra("clientInfo", clientInfo);
        return intent;
    }
}
