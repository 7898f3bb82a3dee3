/*
 * Finds the notice holder's icon and tip views by id and assigns them to its fields, failing if
 * either view is missing or of the wrong type. unbind clears both fields and refuses to run a
 * second time.
 */
package com.alvevel.spelling.im.message.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class ShellpaperNoticeItemHolder_ViewBinding implements Unbinder {
    private ShellpaperNoticeItemHolder target;

    @UiThread
    public ShellpaperNoticeItemHolder_ViewBinding(ShellpaperNoticeItemHolder target, View source) {
        this.target = target;

        target.imgIcon = Utils.findRequiredViewAsType(source, R.id.img_icon, "field 'imgIcon'", ImageView.class);
        target.textTips = Utils.findRequiredViewAsType(source, R.id.text_tips, "field 'textTips'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ShellpaperNoticeItemHolder target = this.target;
        // target is cleared before the fields, so a second unbind call throws instead of acting on
        // a released holder.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgIcon = null;
        target.textTips = null;
    }
}
