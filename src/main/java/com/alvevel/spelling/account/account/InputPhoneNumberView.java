/*
 * Phone-number input whose left label shows the current country code, starting as "+86". Tapping
 * the label opens CountryActivity with request code 1000. The host activity receives the result
 * and passes it to setCountryCode.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;

import com.alvevel.spelling.R;

/**
 * 输入手机号码view
 */

public class InputPhoneNumberView extends InputView implements View.OnClickListener{
    private String countryCode = "86";

    public InputPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        InputViewConfig config = new InputViewConfig();
        config.leftVisible = true;
        config.hint = getResources().getString(R.string.input_phone_number_hint);
        config.leftDrawableRes = R.drawable.input_phone_country_icon;
        setInputViewConfig(config);
        setLeftText("+" + countryCode);
        textLeft.setOnClickListener(this);
    }

    public String getPhoneNumber() {
        return getInput().trim();
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * A null or empty code is ignored, so the previous code and label stay as they were.
     */
    public void setCountryCode(String code) {
        if (code == null || code.isEmpty()) {
            return;
        }

        countryCode = code;
        textLeft.setText("+" + countryCode);
    }

    @Override
    @AutoClick
    public void onClick(View view) {
        ClickTracker.trackClick(view);
        // Routing needs an Activity to deliver the result back; with any other context the tap
        // does nothing.
        if (getContext() instanceof Activity) {
            CountryActivity.routeTo((Activity) getContext(), 1000);
        }
    }
}
