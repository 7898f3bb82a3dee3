/*
 * Binds QrPayDlg's three view fields to the views with matching ids in source, and clears them
 * again on unbind.
 */
package com.alvevel.spelling.util.pay;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class QrPayDlg_ViewBinding implements Unbinder {
    private QrPayDlg target;

    @UiThread
    public QrPayDlg_ViewBinding(QrPayDlg target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if a view is missing or of the wrong type, naming the
        // field in its message.
        target.imgIcon = Utils.findRequiredViewAsType(source, R.id.img_icon, "field 'imgIcon'", ImageView.class);
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
        target.imgQr = Utils.findRequiredViewAsType(source, R.id.img_qr, "field 'imgQr'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        QrPayDlg target = this.target;
        // A second unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgIcon = null;
        target.textTitle = null;
        target.imgQr = null;
    }
}
