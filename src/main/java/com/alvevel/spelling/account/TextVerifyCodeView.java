/*
 * Verification-code input whose right-side text serves as the send button and shows a 60-second
 * resend countdown. startCountdown records the send time and posts resendRunnable, which calls
 * updateCountdown every 500 ms through textRight. The loop ends once no time remains, and the
 * label then turns into a clickable blue "resend". Detaching the view removes any pending run.
 */
package com.alvevel.spelling.account;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.account.InputView;

public class TextVerifyCodeView extends InputView {
    /**
     * Milliseconds timestamp of the last startCountdown call; it is 0 until the first send.
     */
    private long lastSendTime;

    public TextVerifyCodeView(Context context) {
        super(context);
    }

    public TextVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextVerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        InputViewConfig inputViewConfig = new InputViewConfig();
        inputViewConfig.hint = getResources().getString(R.string.hint_input_verify_code);
        inputViewConfig.rightVisible = true;
        setInputViewConfig(inputViewConfig);
    }

    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts only while time remains, so the loop stops itself when the countdown hits
            // zero.
            if (updateCountdown()) {
                textRight.postDelayed(this, 500);
            }
        }
    };

    private boolean updateCountdown() {
        // Remaining whole seconds out of 60. For example, 12,300 ms elapsed truncates to 12 s,
        // giving cd 48 and the label "resend(48)". Any elapsed time of 0 to 999 ms still shows 60.
        long cd = 60 - (System.currentTimeMillis() - lastSendTime) / 1000;
        String resendText = getResources().getString(R.string.resend);
        if (cd <= 0) {
            textRight.setClickable(true);
            textRight.setTextColor(getResources().getColor(R.color.main_blue));
            textRight.setText(resendText);
        } else {
            textRight.setClickable(false);
            textRight.setTextColor(getResources().getColor(R.color.text_color_99));
            textRight.setText(resendText + "(" + cd + ")");
        }
        return cd > 0;
    }

    public void setOnSendClickListener(View.OnClickListener clickListener) {
        textRight.setOnClickListener(clickListener);
    }

    public void startCountdown() {
        // The runnable runs later from the view's queue, so it already sees the new lastSendTime.
        // The direct updateCountdown call changes the label at once.
        textRight.post(resendRunnable);
        lastSendTime = System.currentTimeMillis();
        updateCountdown();

    }

    public void resetSendText() {
        // Restores the initial send label in blue. Clickability is left unchanged, so pair this
        // with setResendEnabled where needed.
        setRightText(getResources().getString(R.string.send_v_code));
        textRight.setTextColor(ContextCompat.getColor(getContext(), R.color.main_blue));
    }

    public void setResendEnabled(boolean enabled) {
        textRight.setClickable(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Without this removal the runnable would keep reposting on the detached view until the
        // countdown ran out.
        textRight.removeCallbacks(resendRunnable);
    }
}
