/*
 * Birthday field that takes no typed input. Gaining focus opens a SlideDateTimePicker set to the
 * current birthTime and capped at today. The picked date is stored in milliseconds and shown as
 * year-month-day joined by "-".
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.obvalia.utils.TimeUtils;

import java.util.Date;

public class InputBirthdayView extends InputView implements SlideDateTimeListener {

    /**
     * Starts at the current time in onFinishInflate, so getBirthTimeMills returns "now" if the
     * user never picks a date.
     */
    private long birthTime;

    public InputBirthdayView(Context context) {
        super(context);
    }

    public InputBirthdayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputBirthdayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        birthTime = System.currentTimeMillis();

        imgRight.setVisibility(VISIBLE);
        imgRight.setImageResource(R.drawable.icon_small_more);

        // TYPE_NULL keeps the soft keyboard from opening; text changes only through onDateTimeSet.
        etInput.setInputType(InputType.TYPE_NULL);
        etInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Opens only when focus is gained, so a field that already has focus does not
                // reopen the picker.
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
    }

    public void showDatePicker() {
        Activity activity = ViewUtils.getActivity(this);
        // The picker needs the support FragmentManager, so a host that is not a BaseActivity gets
        // no picker.
        if (activity instanceof BaseActivity) {
            SlideDateTimePicker.Builder builer = new SlideDateTimePicker.Builder(((BaseActivity) activity).getSupportFragmentManager(), "YY-MM-DD");
            // setMaxDate with the current date rules out future birthdays.
            builer.setListener(this).setInitialDate(new Date(birthTime)).setMaxDate(new Date())
                    .setIndicatorColor(getResources().getColor(R.color.main_green)).build().show();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true sends every touch to this container instead of its child views.
        return true;
    }

    @Override
    public void onDateTimeSet(Date date, String tag) {
        // Stores the picked date's milliseconds and shows them formatted with "-" as the
        // separator.
        birthTime = date.getTime();
        etInput.setText(TimeUtils.formatYmd(birthTime, "-"));
    }

    public long getBirthTimeMills() {
        return birthTime;
    }

    @Override
    public void onDateTimeCancel() {

    }
}
