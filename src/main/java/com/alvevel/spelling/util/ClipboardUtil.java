/*
 * Copies text to the system clipboard under the label copy and confirms with a short toast.
 */
package com.alvevel.spelling.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.alvevel.spelling.R;
import com.obvalia.utils.toast.ToastUtils;

public class ClipboardUtil {
    public static void copyToClipboard(Context context, CharSequence text) {
        // A null context skips both the copy and the toast.
        if (context != null) {
            ClipboardManager cm = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("copy", text);
            cm.setPrimaryClip(clipData);
            ToastUtils.showShort(R.string.copy_text_success);
        }
    }
}
