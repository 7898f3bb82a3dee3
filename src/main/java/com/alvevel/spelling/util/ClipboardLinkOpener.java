/*
 * Turns clipboard text into in-app navigation. openClipboardLink reads the first clip item and
 * sends it to the server for resolution. On a type 1 result it opens the returned route and
 * empties the clipboard. Guests, a missing or empty clipboard, and text over 200 characters are
 * all skipped before any request is made.
 */
package com.alvevel.spelling.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.network.HttpTask;
import com.obvalia.route.Router;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardLinkOpener {
    private final Activity activity;

    public ClipboardLinkOpener(Activity activity) {
        this.activity = activity;
    }

    // Asks the server to resolve the clipboard text and opens the returned route
    public void openClipboardLink() {
        if (AppServices.getAccountManager().isGuest()) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        ClipData data = clipboard.getPrimaryClip();
        int itemCount = (data == null ? 0 : data.getItemCount());
        if (itemCount == 0) {
            return;
        }

        ClipData.Item item = data.getItemAt(0);
        final CharSequence text = item.getText();
        // Only text of 1 to 200 characters is sent; a 201-character string stops here.
        if (text == null || text.length() == 0 || text.length() > 200) {
            return;
        }

        String key = text.toString();
        JSONObject param = new JSONObject();
        try {
            param.put("key", key);
        } catch (JSONException e) {
            return;
        }

        // The callback runs after the request finishes and routes through the activity stored at
        // construction.
        ServerApi.post("/wechat/wechatcourse/spelling/plate/resolve", param, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask httpTask) {
                try {
                    if (httpTask.response.success) {
                        JSONObject jsonEnt = httpTask.response.data.optJSONObject("ent");
                        if (jsonEnt != null && jsonEnt.optInt("type") == 1) {
                            // meta arrives as a JSON string nested inside ent, so it is parsed a
                            // second time. A malformed meta throws JSONException, which is logged,
                            // and the clipboard is left untouched.
                            JSONObject jsonMeta = new JSONObject(jsonEnt.optString("meta"));
                            String link = jsonMeta.optString("route");

                            Router.getInstance().open(activity, link);
                            // Emptying the clipboard after opening means a later call finds no
                            // text to send.
                            clearClipboard();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the clip with empty plain text rather than removing it.
     */
    private void clearClipboard() {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("","");
        clipboard.setPrimaryClip(clipData);
    }
}
