/*
 * Shows a two-button alert dialog whose title view serves as a scrollable text area of up to
 * fifteen lines, with the checkbox hidden and the buttons relabelled for clearing and copying. Its
 * layout is only set inside show(), so the three view fields stay null until then, and the
 * listener and text setters must be called after show().
 */
package cn.cydevex.autoclick;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.cydevex.base.R;

public class CopyAlertDialog extends AlertDialog {
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView titleView;

    public CopyAlertDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        setContentView(R.layout.view_alert_dlg);
        // Tapping outside the dialog no longer dismisses it.
        setCanceledOnTouchOutside(false);

        ((CheckBox) findViewById(R.id.checkBox)).setVisibility(View.GONE);
        cancelButton = findViewById(R.id.bnCancel);
        confirmButton = findViewById(R.id.bnConfirm);
        titleView = findViewById(R.id.title);
        titleView.setMaxLines(15);
        titleView.setVerticalScrollBarEnabled(true);
        // Scrolling movement lets text beyond the fifteen visible lines be reached inside the
        // title view.
        titleView.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleView.setTextSize(12);
        cancelButton.setText("清除");
        confirmButton.setText("复制");
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    public void setTitleText(String titleText) {
        titleView.setText(titleText);
    }
}
